/*
 * Storm bolt that turns each raw queue message into a DataPrepareEntity and emits it on the single
 * field "fmtResult". prepare loads program properties, service parameters, reference objects,
 * event rule trees and calculation parameters into static loaders, then registers custom Aviator
 * functions. execute unpacks a MetaTuple batch, splits each pipe-delimited body, and either
 * performs a refresh command or runs FmtWork.fmt followed by EventWork.eventAdp. A failure during
 * formatting or event matching is recorded as ABN_TYPE_9 on the entity, which is still emitted.
 */
package com.zenronix.lbs.calc.fmt;

import backtype.storm.task.TopologyContext;
import backtype.storm.topology.BasicOutputCollector;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseBasicBolt;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;
import backtype.storm.tuple.Values;

import com.googlecode.aviator.AviatorEvaluator;
import com.zenronix.common.db.DBManager;
import com.zenronix.common.db.entity.Sqlinfo;
import com.zenronix.common.mq.MQResult;
import com.zenronix.common.mq.MetaTuple;
import com.zenronix.common.util.StringCommon;
import com.zenronix.lbs.calc.entity.DataPrepareEntity;
import com.zenronix.lbs.calc.event.EventWork;
import com.zenronix.lbs.calc.loadparam.LoadCalcParam;
import com.zenronix.lbs.calc.loadparam.LoadEventParam;
import com.zenronix.lbs.calc.loadparam.LoadFmtParam;
import com.zenronix.lbs.calc.loadparam.LoadRefObject;
import com.zenronix.lbs.calc.loadparam.ProgramInit;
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
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 对消息串进行格式化
 * **/
@SuppressWarnings("rawtypes")
public class FmtBolt extends BaseBasicBolt {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(FmtBolt.class);
	
	
	@Override
	public void prepare(Map stormConf, TopologyContext context) {
		
		//加载配置文件
		ProgramInit.LoadProgramProperty();
		
		//加载业务参数
		LoadFmtParam.loadServiceParam();
		LoadRefObject.loadRefObj();
		
		//加载事件树
		LoadEventParam.loadEventTypeRuleTree(); 
		
		//加载计算元参数
		LoadCalcParam.load();
		
		//加载自定义公式方法
		AviatorEvaluator.addFunction(new SubStringFun());
		// Functions added to AviatorEvaluator here are usable by the expressions FmtWork evaluates
		// for computed columns, which is why this happens in prepare before any tuple arrives.
		AviatorEvaluator.addFunction(new FormatDateFun());
		AviatorEvaluator.addFunction(new MaxRefFun());
		AviatorEvaluator.addFunction(new MinRefFun());
		AviatorEvaluator.addFunction(new SumRefFun());
		AviatorEvaluator.addFunction(new AdjCheckFun());
		AviatorEvaluator.addFunction(new NotNullFun());
	}
	
	@Override
	public void cleanup() {
	}

	@Override
	public void execute(Tuple input, BasicOutputCollector collector) {
		String msgId = "" ;
		String serviceId = "";
		String busiSessionId = "" ;
		
		// Value 0 carries a batch of queue messages; each message is formatted and emitted on its
		// own.
		MetaTuple mt = (MetaTuple)input.getValue(0);
		for(MQResult msg : mt.getMsgList()){
			msgId = msg.getMessage().getMessageID() ;
			String[] fields=null;
			try {
				logger.debug("*********************************FMT GET MSG:" + new String(msg.getMessage().getBody(), "UTF-8"));
				// The -1 limit keeps trailing empty fields so column positions stay aligned;
				// "S1|B9|a||" gives five fields S1, B9, a, "", "". Field 0 is the service id,
				// field 1 the session id, and data starts at index 2.
				fields=new String(msg.getMessage().getBody(), "UTF-8").split("\\|", -1);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			serviceId = fields[0];
			busiSessionId = fields[1];

			//刷新数据
			if(input.contains("freshMsg")){
				logger.info("--------------start refresh message in fmt --------------");
				
				if(fields.length > 2 && fields[2].equals("0")) {//刷新内存
				
					//加载业务参入
					LoadFmtParam.refreshAll(msgId);	
					LoadRefObject.refreshAll(msgId);
					
					//加载事件树
					LoadEventParam.refreshAll(msgId);
					
					//计算元参数
					LoadCalcParam.refreshAll(msgId);
				}else {//清sql缓存
					HashMap<String,Sqlinfo>  sqlmap = DBManager.getInstance().getSqlmap();
					// The clear runs while holding the map's own monitor.
					synchronized(sqlmap){
						sqlmap.clear();
					}
				}
				logger.info("--------------end refresh message in fmt --------------");
				// Returning leaves execute entirely, so a refresh tuple emits nothing and any
				// later messages in the same batch are not handled.
				return;
			}
			
			logger.info("**********************************************START DEAIL MSG " + "msgId[" + msgId + "]" + ",serviceId[" + serviceId + "]" + ",busiSessionId[" + busiSessionId + "]**********************************************");
			StringCommon.OpTransform(fields);
			
			FmtWork fmtWork = new FmtWork();
			DataPrepareEntity dataPrepare = null;
			try {
				dataPrepare = fmtWork.fmt(fields, msgId, serviceId, busiSessionId);
				//事件适配
				if (StringCommon.isNull(dataPrepare.getParam("[ABN_TYPE]"))) {
					EventWork eventWork = new EventWork(dataPrepare);
					eventWork.eventAdp();
				}
			} catch (Exception e) {
				// If formatting itself threw, an entity with only the message's ids is emitted so
				// every data message still produces output, marked with ABN_TYPE 9.
				if(dataPrepare == null) {
					dataPrepare =  new DataPrepareEntity();
					dataPrepare.setMsgId(msgId);
					dataPrepare.setServiceId(serviceId);
					dataPrepare.setBusiSessionId(busiSessionId);
				}
				dataPrepare.addParam("[ABN_TYPE]", LBSCalcConstDef.ABN_TYPE_9);
				logger.error("["+ dataPrepare.getBusiSessionId()+"]", e);
			}
			logger.info("[" + busiSessionId + "]" + "------------end fmt bolt --------------------- !");
			// An entity is emitted for every data message, whether it was matched, marked abnormal
			// by fmt or eventAdp, or failed with an exception.
			collector.emit(new Values(dataPrepare));

		}

	}

	@Override
	public void declareOutputFields(OutputFieldsDeclarer declarer) {
		declarer.declare(new Fields("fmtResult"));
	}

}
