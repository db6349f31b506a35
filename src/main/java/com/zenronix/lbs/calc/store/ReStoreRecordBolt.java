/*
 * Replays error files written by Error2File back into the database when a control message asks for
 * it. Each message body carries a start time and an end time in its third and fourth '|'-separated
 * fields. execute scans the error directory and passes each file in that range that is not marked
 * "_suc" to restoreFromFile. That method parses the file and runs its rows as one batch. It then
 * deletes the file or moves it into the backup directory with a "_suc" suffix. prepare must run
 * first, because it sets both directories.
 */
package com.zenronix.lbs.calc.store;

import backtype.storm.task.TopologyContext;
import backtype.storm.topology.BasicOutputCollector;
import backtype.storm.topology.FailedException;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseBasicBolt;
import backtype.storm.tuple.Tuple;

import com.zenronix.common.db.DBManager;
import com.zenronix.common.mq.MQResult;
import com.zenronix.common.mq.MetaTuple;
import com.zenronix.common.util.StringCommon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class ReStoreRecordBolt extends BaseBasicBolt {
	private static Logger logger = Logger.getLogger(ReStoreRecordBolt.class);

	private static Map conf;
	private String path;
	private String bak;

	public ReStoreRecordBolt() {
	}

	@SuppressWarnings("rawtypes")
	public void prepare(Map stormConf, TopologyContext context) {
		conf = stormConf;
		path = (String) conf.get("meta.store.errorFilePath");
		// The backup directory is created up front so the rename after a successful replay has a
		// target.
		bak = (String) conf.get("meta.restore.errorFileBakPath");
		if (!StringCommon.isNull(bak)) {
			File file = new File(bak);
			if (!file.isDirectory()) {
				file.mkdirs();
			}
		}

	}

	public void cleanup() {
	}

	public void execute(Tuple input, BasicOutputCollector collector) {
		try {
			MetaTuple metaTuple = (MetaTuple) input.getValue(0);
			MQResult[] resultArr = metaTuple.getMsgList();

			for (MQResult msg : resultArr) {
				msg.getMessage().getMessageID();
				logger.debug("*********************************RESTORE GET MSG:"
						+ new String(msg.getMessage().getBody(), "UTF-8"));
				String[] aryField = null;
				try {
					aryField = new String(msg.getMessage().getBody(), "UTF-8")
							.split("\\|", -1);

				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				String startTime = aryField[2];
				String endTime = aryField[3];
				logger.info("--------------start restore record [" + startTime
						+ "]-[" + endTime + "]  --------------");

				File dir = new File(path);

				long totalCount = 0;

				for (File f : dir.listFiles()) {
					// The bounds are compared with the first 17 characters as plain strings. They
					// must therefore use the same fixed-width format as the timestamp that starts
					// each Error2File name. Both ends of the range are inclusive.
					String pref = f.getName().substring(0, 17);

					if (f.getName().lastIndexOf("_suc") < 0
							&& pref.compareTo(startTime) >= 0
							&& pref.compareTo(endTime) <= 0) {
						totalCount += restoreFromFile(f);
					}

				}
				logger.info("--------------end restore message in storeBolt size["
						+ totalCount + "] --------------");
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Any failure, including a malformed body, fails the whole tuple through
			// FailedException.
			throw new FailedException("exception！", e);
		}
	}

	@SuppressWarnings("rawtypes")
	public void declareOutputFields(OutputFieldsDeclarer declarer) {
	}

	/**
	 * Returns the number of value lines replayed. It returns 0 when the file cannot be read or the
	 * batch update throws; in both of those cases the file stays where it is, so a later restore
	 * over the same range picks it up again.
	 */
	public int restoreFromFile(File file) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(file), "UTF-8"));
			// Skips the "sql:" marker line. The lines up to "#END_SQL#" form the statement, and
			// each is prefixed with a line break, so the rebuilt SQL starts with one.
			reader.readLine();
			String tempLine = "";
			StringBuffer sqlBuffer = new StringBuffer();

			while (true) {
				tempLine = reader.readLine();
				if (tempLine.equals("#END_SQL#")) {
					break;
				}
				sqlBuffer.append("\r\n" + tempLine);
			}

			String sql = sqlBuffer.toString();

			// Skips "param:", then reads the comma-joined parameter names in the order Error2File
			// wrote them.
			reader.readLine();
			String namedparamline = reader.readLine();
			String[] namedparams = namedparamline.split(",");

			reader.readLine();
			String sizeline = reader.readLine();
			int size = Integer.parseInt(sizeline);

			reader.readLine();
			tempLine = "";
			int index = 0;
			Map[] params = new Map[size];
			while ((tempLine = reader.readLine()) != null) {
				Map<String, Object> curParam = new HashMap();
				// The -1 limit keeps trailing empty fields, so a row whose last values were
				// written as empty still yields one entry per name.
				String[] values = tempLine.split("\\^", -1);
				int valueIndex = 0;
				for (String key : namedparams) {
					curParam.put(key, values[valueIndex]);
					valueIndex++;
				}
				params[index] = curParam;
				index++;
			}
			reader.close();
			reader = null;
			DBManager dbm = DBManager.getInstance();
			// The file records no db flag, so every replay goes through the db_default connection.
			NamedParameterJdbcTemplate namedJct = dbm.getNamedJct("db_default");

			try {
				namedJct.batchUpdate(sql, params);
				logger.info("file[" + file.getName() + "] write records["
						+ index + "]");

				// When StringCommon.isNull reports no backup directory, replayed files are deleted
				// instead of kept.
				if (StringCommon.isNull(bak)) {
					file.delete();
				} else {
					// The "_suc" suffix is what the filter in execute skips, so a kept file is not
					// replayed twice.
					file.renameTo(new File(bak + "/" + file.getName() + "_suc"));
				}
			} catch (Exception e) {
				logger.error("file[" + file.getName() + "] error to write DB !",
						e);
				return 0;
			}

			return index;

		} catch (IOException e) {
			logger.error("file[" + file.getName() + "] error to read !", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}
}
