/*
 * Builds a DataPrepareEntity from one split message according to the column structure configured
 * for its service. It stores the message ids and service-level settings from LoadFmtParam, then
 * walks the ServiceStructEntity list in order and fills each column by its needEnhance code: "1"
 * from CeilManager, "2" a fixed configured value, "3" an Aviator expression, anything else the
 * next raw message field. envMap mirrors every filled column under its bare code, so an expression
 * or reference lookup can use only columns that come earlier in the configured order.
 */
package com.zenronix.lbs.calc.fmt;

import com.googlecode.aviator.AviatorEvaluator;
import com.zenronix.common.util.LBSException;
import com.zenronix.lbs.calc.entity.DataPrepareEntity;
import com.zenronix.lbs.calc.entity.ServiceStructEntity;
import com.zenronix.lbs.calc.loadparam.CeilManager;
import com.zenronix.lbs.calc.loadparam.LoadFmtParam;
import com.zenronix.lbs.calc.loadparam.ProgramInit;
import com.zenronix.lbs.calc.util.LogUtil;
import com.zenronix.lbs.calc.util.LBSCalcConstDef;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FmtWork {
	private static Logger logger = Logger.getLogger(FmtWork.class);
	/**
	 * Created lazily on the first "1" column and bound to that message's memStruct and envMap;
	 * FmtBolt creates a new FmtWork for every message.
	 */
	private CeilManager ceilManager;

	public DataPrepareEntity fmt(String[] fields, String msgId, String serviceId, String busiSessionId) throws LBSException {
		logger.info("[" + busiSessionId + "]" + "------------start fmt message --------------------- !");
		DataPrepareEntity dataPrepare = new DataPrepareEntity();

		// 将metadata放入内存
		dataPrepare.setMsgId(msgId);
		dataPrepare.setBusiSessionId(busiSessionId);
		dataPrepare.setServiceId(serviceId);
		
		// Messages whose service id equals the configured meta.orderTopicTag are tagged for ITV
		// calculation.
		if(ProgramInit.PROGRAM_CONFIG.get("meta.orderTopicTag").equals(serviceId)){
			dataPrepare.addParam(LBSCalcConstDef.ITV_CALC_TAG,LBSCalcConstDef.IS_ITV_CALC_TAG) ;
		}

		dataPrepare.addParam("[SERVICE_ID]",serviceId);
		// The service id must exist in the service define map; otherwise get returns null, the
		// chained call throws, and FmtBolt marks the message ABN_TYPE_9.
		dataPrepare.addParam("[SERVICE_CODE]", LoadFmtParam.getServiceDefineMap().get(serviceId).getServiceCode());
		dataPrepare.addParam("[WRITE_REDIS]", LoadFmtParam.getServiceDefineMap().get(serviceId).getWriteRedis());
		dataPrepare.addParam("[WRITE_DB]", LoadFmtParam.getServiceDefineMap().get(serviceId).getWriteDB());
		dataPrepare.addParam("[SERVICE_CLASS]", LoadFmtParam.getServiceDefineMap().get(serviceId).getServiceClass());

		dataPrepare.addParam("[BUSI_SESSION_ID]", busiSessionId);
		List<ServiceStructEntity> serviceStruct = LoadFmtParam.getServiceStructMap().get(serviceId);
		// An unconfigured service has no column layout, so formatting stops with an exception that
		// FmtBolt turns into ABN_TYPE_9.
		if (serviceStruct == null) {// 不存在的类型
			logger.error("[" + dataPrepare.getBusiSessionId() + "]" +"serviceStruct NO FOUND!");
			throw new LBSException(serviceId + " serviceStruct NO FOUND!");
		}

		ServiceStructEntity curColInfo = null;
		//自定义环境
		Map<String,Object> envMap = new HashMap<String,Object>();
		for (int i = 0; i < serviceStruct.size(); i++) {
			curColInfo = serviceStruct.get(i);
			
			if("1".equals(curColInfo.getNeedEnhance())){//参照对象
				if(this.ceilManager == null) {
					this.ceilManager = new CeilManager(dataPrepare.getMemStruct(),envMap);
				}
				// Entity keys are the trimmed column code in brackets while envMap uses the bare
				// code; a column " CITY " is stored as "[CITY]" and CITY.
				dataPrepare.getMemStruct().put("["+curColInfo.getColCode().trim()+"]", ceilManager.getValue("["+curColInfo.getColCode().trim()+"]"));
				envMap.put(curColInfo.getColCode().trim(),dataPrepare.getParam("["+curColInfo.getColCode().trim()+"]"));
			}else if("2".equals(curColInfo.getNeedEnhance())) {//系统参数
				dataPrepare.addParam("["+curColInfo.getColCode().trim()+"]",curColInfo.getExpressValue());		
				envMap.put(curColInfo.getColCode().trim(),dataPrepare.getParam("["+curColInfo.getColCode().trim()+"]"));
			}else if("3".equals(curColInfo.getNeedEnhance())) {//需要增强
				// The expression sees only columns filled so far, and String.valueOf turns a null
				// result into the text "null".
				String result = String.valueOf(AviatorEvaluator.execute(curColInfo.getExpressValue(),envMap));
				dataPrepare.addParam("["+curColInfo.getColCode().trim()+"]",result);
				envMap.put(curColInfo.getColCode().trim(),dataPrepare.getParam("["+curColInfo.getColCode().trim()+"]"));
			}else {
				// Column i always reads fields[i + 2], counting enhanced columns too, so the
				// message needs a placeholder at their positions. Example: i = 3 reads fields[5]
				// and needs at least six fields.
				if (fields.length < i + 3) {//数据不存在或错位
					logger.error("[" + dataPrepare.getBusiSessionId() + "]" +"message col size is not match with serviceStruct ");
					dataPrepare.addParam("[ABN_TYPE]", LBSCalcConstDef.ABN_TYPE_12);
					// The partly filled entity is returned with ABN_TYPE_12, which makes FmtBolt
					// skip event matching.
					return dataPrepare;
				}
				dataPrepare.addParam("["+curColInfo.getColCode().trim()+"]",fields[i + 2]);
				envMap.put(curColInfo.getColCode().trim(),dataPrepare.getParam("["+curColInfo.getColCode().trim()+"]"));
			}
			logger.info("[" + busiSessionId + "]" + "------------end enhance field  [" +curColInfo.getColCode().trim() +"] "
					+ "value [" + dataPrepare.getParam("["+curColInfo.getColCode().trim()+"]") +"]"
					+ "--------------------- !");
		}
		logger.info("[" + busiSessionId + "]"
					+ LogUtil.format(dataPrepare.getMsgId(),dataPrepare.getServiceId(),dataPrepare.getBusiSessionId(), LBSCalcConstDef.STEP_FMT, dataPrepare.getMemStruct().toString()));
		
		return dataPrepare;
	}
}
