/*
 * Collects messages from the tuple stream and writes them to the database in batches from a
 * background thread. execute either handles a refresh request or appends each message to a
 * concurrent queue. The InsertToDB thread started in prepare wakes every 10 seconds and checks
 * whether the queue holds at least the batch count, or whether the wait time has passed with
 * something queued. When either is true, it drains the queue, turns each '|'-separated body into
 * named parameters for its sql code, groups them by sql code and passes the groups to WriteToDB.
 * cleanup interrupts the thread.
 */
package com.zenronix.lbs.calc.store;

import backtype.storm.task.TopologyContext;
import backtype.storm.topology.BasicOutputCollector;
import backtype.storm.topology.FailedException;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseBasicBolt;
import backtype.storm.tuple.Tuple;

import com.zenronix.common.db.DBManager;
import com.zenronix.common.db.entity.Sqlinfo;
import com.zenronix.common.mq.MQResult;
import com.zenronix.common.mq.MetaTuple;
import com.zenronix.common.util.StringCommon;
import com.zenronix.lbs.calc.entity.DataPrepareEntity;
import com.zenronix.lbs.calc.loadparam.LoadFmtParam;
import com.zenronix.lbs.calc.loadparam.LoadRefObject;
import com.zenronix.lbs.calc.loadparam.ProgramInit;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

public class StoreRecordBolt extends BaseBasicBolt {
	private static Logger logger = Logger.getLogger(StoreRecordBolt.class);

	private static Map conf;

	// 入库使用的数据队列
	private Queue<MQResult> tupleQueueMsg = new ConcurrentLinkedQueue<MQResult>();

	/**
	 * Batch size taken from meta.store.batchCount; reaching it triggers a write regardless of
	 * time.
	 */
	private int count;
	/**
	 * Longest wait in milliseconds (meta.store.waitMS) before a non-empty queue is written. The
	 * thread only checks every 10 seconds, so the real wait is rounded up to the next check.
	 */
	private int sec;
	/**
	 * Time of the last check that triggered a write; after prepare, only the InsertToDB thread
	 * updates it.
	 */
	private long lastTimeMsg;

	private long taskId = 0;
	private String path;
	/**
	 * Transient because a Thread cannot be serialized along with the bolt; it is created in
	 * prepare instead.
	 */
	private transient InsertToDB thread;

	public StoreRecordBolt() {

	}

	@SuppressWarnings("rawtypes")
	public void prepare(Map stormConf, TopologyContext context) {
		// 在执行初始化的时候就开始加载配置参数等
		LoadFmtParam.loadServiceParam();
		ProgramInit.LoadProgramProperty(); 
		// 加载参考对象
		LoadRefObject.loadRefObj();

		conf = stormConf;
		this.count = Integer.parseInt((String) conf
				.get("meta.store.batchCount"));
		this.sec = Integer.parseInt((String) conf.get("meta.store.waitMS"));
		
		path = (String) conf.get("meta.store.errorFilePath");
		if (!StringCommon.isNull(path)) {
			File file = new File(path);
			if (!file.isDirectory()) {
				file.mkdirs();
			}
		}

		this.lastTimeMsg = System.currentTimeMillis();
		// The task id ends up in error file names through WriteToDB, keeping files from parallel
		// tasks distinct.
		this.taskId = context.getThisTaskId();
		logger.info("this taskId=================>" + taskId);

		// 初始化并开始执行入库线程
		thread = new InsertToDB();
		thread.start();

	}

	/**
	 * 入库的线程，当读取的数据达到一定条数或者超过一定时间就触发入库操作
	 */
	class InsertToDB extends Thread {
		public void run() {
			while (!isInterrupted()) {
				// 计算是否已经达到指定数量或者超过一定的时间阀值
				long currentTime = System.currentTimeMillis();
				int size = tupleQueueMsg.size();
				// Because && binds tighter than ||, this reads as size >= count || (timed out &&
				// size > 0). For example, with count 500 and waitMS 30000, 120 queued messages are
				// written once 30 s have passed since the last write.
				if (size >= count || currentTime >= lastTimeMsg + sec
						&& size > 0) {

					Map<String, List<DataPrepareEntity>> paramsListMsg = new HashMap<String, List<DataPrepareEntity>>();

					int totalSize = 0;
					// Only the size seen above is polled, so messages that arrive meanwhile wait
					// for the next round.
					for (int i = 0; i < size; i++) {
						MQResult msg = tupleQueueMsg.poll();
						totalSize++;

						String[] aryField = null;
						try {
							logger.debug("-------------------- getdata from queue -------------------"
									+ new String(msg.getMessage().getBody(),
											"UTF-8"));
							aryField = new String(msg.getMessage().getBody(),
									"UTF-8").split("\\|", -1);

						} catch (UnsupportedEncodingException e1) {
							logger.error(e1);
							e1.printStackTrace();
						}
						try {
						String serviceId = aryField[0];
						String busiSessionId = aryField[1];
						String sqlCode = aryField[2];

						StringCommon.OpTransform(aryField);

						// 获取到sqlCode后就可以获得排序后的参数
						DBManager dbm = DBManager.getInstance();
						Sqlinfo sqlinfo = dbm.getSql(sqlCode);
						List<String> finalParametersList = sqlinfo
								.getSortFinalParametersList();

						DataPrepareEntity data = new DataPrepareEntity();

						data.addParam("[SERVICE_ID]", serviceId);
						data.addParam("[BUSI_SESSION_ID]", busiSessionId);

						// 消息体字段从下标3开始
						for (int m = 3; m < aryField.length; m++) {
							// Field m maps by position to the sql code's sorted parameter list at
							// m - 3. For example, "S1|B7|C9|x|y" yields [SERVICE_ID]=S1,
							// [BUSI_SESSION_ID]=B7, and x and y for the first two sorted
							// parameters.
							data.addParam(finalParametersList.get(m - 3),
									aryField[m]);
						}

						if (paramsListMsg.containsKey(sqlCode)) {
							paramsListMsg.get(sqlCode).add(data);
						} else {
							List<DataPrepareEntity> temp = new ArrayList<DataPrepareEntity>();
							temp.add(data);
							paramsListMsg.put(sqlCode, temp);
						}
						} catch (Exception e) {
							// e.g. an unknown sql code or more fields than it has parameters: only
							// this message is dropped, the thread goes on with the rest
							logger.error("store message " + java.util.Arrays.asList(aryField)
									+ " does not fit its sql code", e);
						}

					}

					// 需要将需要保存到db的数据进一步处理,使用现有的SQLInfo的注册机制
					logger.info("start to write to DB in store RecordBolt-------------------");
					long startMils = System.currentTimeMillis();
					WriteToDB writeToDB = new WriteToDB(taskId, path);
					writeToDB.insertBillBySqlCode(paramsListMsg);
					logger.info("end to write to DB in store RecordBolt sizes["
							+ totalSize + "] used ["
							+ (System.currentTimeMillis() - startMils)
							+ "] ms -------------------");

					// Resets the timer to the time of this check, not to the end of the write, so
					// a long write shortens the next wait.
					lastTimeMsg = currentTime;
				}

				// 间隔时间
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					logger.error(e);
					// Returning ends the thread; the interrupt sent by cleanup lands either here
					// or in the loop test.
					return;
				}
			}
		}
	}

	public void cleanup() {
		thread.interrupt();
	}

	public void execute(Tuple input, BasicOutputCollector collector) {

		try {
			MetaTuple metaTuple = (MetaTuple) input
					.getValue(0);
			MQResult[] resultArr = metaTuple.getMsgList();

			for (MQResult msg : resultArr) {
				String msgId = msg.getMessage().getMessageID();

				logger.debug("*********************************STORE GET MSG:"
						+ new String(
								msg.getMessage().getBody(),
								"UTF-8"));

				String[] aryField = null;
				try {
					aryField = new String(msg.getMessage().getBody(),
							"UTF-8").split(
							"\\|", -1);

				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				// A tuple carrying the freshMsg field is a refresh command, not data. A third
				// field of "0" reloads all parameters and reference objects; any other value only
				// clears DBManager's sql map while holding its lock.
				if (input.contains("freshMsg")) {
					logger.info("--------------start refresh message in storeBolt --------------");

					if (aryField.length > 2 && aryField[2].equals("0")) {
						// 全量刷新参数和参考对象
						LoadFmtParam.refreshAll(msgId);
						LoadRefObject.refreshAll(msgId);
					} else {
						HashMap<String, Sqlinfo> sqlmap = DBManager.getInstance()
								.getSqlmap();
						synchronized (sqlmap) {
							sqlmap.clear();
						}
					}

					logger.info("--------------end refresh message in storeBolt --------------");
					// Returning here skips any remaining messages in the same tuple, which are
					// neither refreshed nor queued.
					return;
				} else {
					// Messages are only queued here; the database write happens later on the
					// InsertToDB thread.
					tupleQueueMsg.add(msg);
				}
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new FailedException("exception！", e);
		}
	}

	@SuppressWarnings("rawtypes")
	public void declareOutputFields(OutputFieldsDeclarer declarer) {
	}

	/**
	 * 将数组内容拼接起来
	 * 
	 * @param field
	 * @param startIdx
	 * @return
	 */
	public String GetContent(String[] field, int startIdx) {
		// Joins the fields from startIdx on with '|' by prefixing each one and then dropping the
		// first '|'. For example, {"a","b","c"} from 1 gives "b|c", and a start at or past the end
		// gives "".
		String ret = "";
		for (int i = startIdx; i < field.length; i++) {
			ret += "|" + field[i];
		}
		// 将首个“|”字符替换为空
		return ret.replaceFirst("\\|", "");
	}

}
