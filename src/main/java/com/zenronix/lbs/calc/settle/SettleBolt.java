/*
 * Storm bolt that reads batches of queue messages and turns each pipe-delimited body into a
 * settlement record through SettleWork. It settles each record that formatting leaves free of an
 * abnormal type and writes it to a message queue topic. prepare must run first: it loads the
 * shared parameter caches, reads the store topic settings and builds the producer that execute
 * hands to CalcResultHandler. Tuples carrying a freshMsg field are control messages: needRefresh
 * reloads caches or clears the cached SQL instead of settling. An exception during formatting or
 * settlement is logged for that message and the loop moves on to the next one.
 */
package com.zenronix.lbs.calc.settle;

import backtype.storm.task.TopologyContext;
import backtype.storm.topology.BasicOutputCollector;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseBasicBolt;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;

import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.googlecode.aviator.AviatorEvaluator;
import com.zenronix.common.db.DBManager;
import com.zenronix.common.db.entity.Sqlinfo;
import com.zenronix.common.mq.MQResult;
import com.zenronix.common.mq.MetaProducerFactory;
import com.zenronix.common.mq.MetaTuple;
import com.zenronix.common.util.StringCommon;
import com.zenronix.lbs.calc.entity.DataPrepareEntity;
import com.zenronix.lbs.calc.loadparam.LoadCalcParam;
import com.zenronix.lbs.calc.loadparam.LoadFmtParam;
import com.zenronix.lbs.calc.loadparam.LoadRataObject;
import com.zenronix.lbs.calc.loadparam.LoadRefObject;
import com.zenronix.lbs.calc.loadparam.LoadSettleParam;
import com.zenronix.lbs.calc.loadparam.ProgramInit;
import com.zenronix.lbs.calc.util.CalcResultHandler;
import com.zenronix.lbs.calc.util.LBSCalcConstDef;
import com.zenronix.lbs.calc.util.aviator.AdjCheckFun;
import com.zenronix.lbs.calc.util.aviator.FormatDateFun;
import com.zenronix.lbs.calc.util.aviator.MaxRefFun;
import com.zenronix.lbs.calc.util.aviator.MinRefFun;
import com.zenronix.lbs.calc.util.aviator.NotNullFun;
import com.zenronix.lbs.calc.util.aviator.SubStringFun;
import com.zenronix.lbs.calc.util.aviator.SumRefFun;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class SettleBolt extends BaseBasicBolt{	

	private static final long serialVersionUID = 1L;

	/**
	 * Marked transient because the bolt is serialized when the topology is submitted; the producer
	 * is built per worker in prepare.
	 */
	protected transient DefaultMQProducer m_producer = null;

	private static Logger logger = Logger.getLogger(SettleBolt.class);
	/**
	 * Static, so every instance in the JVM shares the topic set by the last prepare.
	 */
	private static String storeTopicName;
	private static String storeTopicTag ;

	/**
	 * Caches load before any tuple is processed. If producer creation fails, prepare fails, so the
	 * worker starts again instead of running without a producer. The Aviator functions are
	 * registered on the static evaluator, so they are shared by every bolt in the JVM.
	 */
	public void prepare(Map stormConf, TopologyContext context) {
		ProgramInit.LoadProgramProperty();
		LoadFmtParam.loadServiceParam();
		//加载参考对象
		LoadRefObject.loadRefObj();
		//加载计费入参对象
		LoadCalcParam.load();
		LoadSettleParam.load();
		storeTopicName = ProgramInit.PROGRAM_CONFIG.get("meta.storeTopicName");
		storeTopicTag = ProgramInit.PROGRAM_CONFIG.get("meta.storeTopicTag");
        try {
        	m_producer = MetaProducerFactory.mkInstance(ProgramInit.PROGRAM_CONFIG.get("meta.nameserver"),
        			storeTopicName, storeTopicName+"_group");
			
		} catch (Exception e) {
			e.printStackTrace();		
			throw new RuntimeException(e);
		}  
        
      //注册自定义函数 求子串
      	AviatorEvaluator.addFunction(new SubStringFun());
      	//注册自定义函数 格式化时间
      	AviatorEvaluator.addFunction(new FormatDateFun());
      	//注册自定义函数 求最大值
      	AviatorEvaluator.addFunction(new MaxRefFun());
      	//注册自定义函数 求最小值
      	AviatorEvaluator.addFunction(new MinRefFun());
      	//注册自定义函数 求和
      	AviatorEvaluator.addFunction(new SumRefFun());
      	// These two are registered like the five above, and formulas naming any of the seven
      	// depend on prepare having run in this JVM.
      	AviatorEvaluator.addFunction(new AdjCheckFun());
      	AviatorEvaluator.addFunction(new NotNullFun());
	}
	
	public void cleanup(){
		
	}

	public void execute(Tuple input, BasicOutputCollector collector) {
		String msgId = "";
		String serviceId = "";
		String busiSessionId= "";
		// Value 0 of the tuple is a MetaTuple holding a batch of messages, each handled on its
		// own.
		MetaTuple metaTuple = (MetaTuple) input.getValue(0);		
		for(MQResult msg : metaTuple.getMsgList()){
			msgId = msg.getMessage().getMessageID();
			String[] fields = null;
			try {
				// The -1 limit keeps trailing empty fields so field positions stay fixed; Java
				// always supports UTF-8, so the catch is not reached.
				fields=new String(msg.getMessage().getBody(),"UTF-8").split("\\|",-1);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			// fields[0] and fields[1] are read before the try, so a body without a pipe throws
			// ArrayIndexOutOfBoundsException that ends the whole batch.
			serviceId = fields[0];
			busiSessionId = fields[1];

			// needRefresh inspects the whole tuple, not this message, so for a freshMsg tuple it
			// refreshes again for each message and every message is skipped.
			if(needRefresh(input))
				continue;
			
			logger.info("**********************************************START DEAIL MSG msgId["+msgId+"],serviceId["+serviceId+"],busiSessionId["+busiSessionId+"]**********************************************");
			
			StringCommon.OpTransform(fields);
			SettleWork fmtWork = new SettleWork();
			DataPrepareEntity dataPrepare = null;
			try
			{
				dataPrepare = fmtWork.fmt(fields,msgId,serviceId,busiSessionId);
				//佣金结算
				if(StringCommon.isNull(dataPrepare.getParam("[ABN_TYPE]"))) {
					SettleWork settleWork = new SettleWork();
					settleWork.settleData(dataPrepare);
					// A new handler is made for each record, sharing the producer built in
					// prepare.
					CalcResultHandler resultHandler = new CalcResultHandler(this.m_producer, storeTopicName, storeTopicTag);
					resultHandler.writeSettleListToMQ(dataPrepare, dataPrepare.getParam("[SERVICE_CODE]"), dataPrepare.getParam("[BUSI_SESSION_ID]"));
				}
			}catch (Exception e)
			{
				//格式化或结算出现异常
				if(dataPrepare == null) {
					dataPrepare = new DataPrepareEntity();
				}
				// The record is marked ABN_TYPE_9, on a fresh entity if formatting failed before
				// returning one; it is only logged here, and the loop goes on to the next message.
				dataPrepare.addParam("[ABN_TYPE]", LBSCalcConstDef.ABN_TYPE_9);
				logger.error("["+dataPrepare.getBusiSessionId()+"]",e);
			}			
			logger.info("["+busiSessionId+"]------------end settle bolt --------------------- !");
		}	
	}

	public void declareOutputFields(OutputFieldsDeclarer declarer) {
		declarer.declare(new Fields("settleResult"));
	}
	
    /**
     * Returns true when the tuple has a freshMsg field, acting on the first message of the batch:
     * a third field of 0 reloads every parameter cache, passing the message id, and anything else
     * clears DBManager's cached SQL map. For normal tuples it decodes every body and returns
     * false.
     */
    private boolean needRefresh(Tuple  input){
		MetaTuple metaTuple = (MetaTuple) input.getValue(0);
		for(MQResult msg : metaTuple.getMsgList()){
			String msgId = msg.getMessage().getMessageID();
			String[] fields = null;
			try {
				fields=new String(msg.getMessage().getBody(),"UTF-8").split("\\|",-1);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			if(input.contains("freshMsg")){
				logger.info("--------------start refresh message in settle --------------");
        			// The length check guards the optional third field, so a body with only two
        			// fields clears the SQL map.
        			if(fields.length > 2 && fields[2].equals("0")){
            		    //刷新所有重要缓存数据
            		    LoadFmtParam.refreshAll(msgId);
            		    LoadRefObject.refreshAll(msgId);
            		    LoadCalcParam.refreshAll(msgId);
            		    LoadSettleParam.refreshAll(msgId);
            		    LoadRataObject.refreshAll(msgId);
        			}else{
        				    //刷新自定义sql缓存
        					HashMap<String, Sqlinfo> sqlmap = DBManager.getInstance().getSqlmap();
    						// Holding the map's monitor during the clear keeps it from
    						// interleaving with other code that synchronizes on the same map.
    						synchronized(sqlmap) {
    							sqlmap.clear();
    						}
        			}        				
            	logger.info("--------------end refresh message in settle --------------");
            	return true;
				
			}
		}
		
		return false;
    }

}
