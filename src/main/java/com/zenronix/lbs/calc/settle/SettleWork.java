/*
 * Turns a raw settlement message into a parameter record and then settles it. fmt runs first: it
 * copies the service settings, then fills one parameter per configured column, taking the value
 * from the message, a constant, an Aviator expression over earlier columns, or a CeilManager
 * lookup. settleData then works out [SETTLE_CHARGE] from the settlement formula, judges the
 * method's conditions into [SETTLE_FLAG], fills [REAL_SETT_CYCLE_ID], and applies ChargeLimit only
 * to records that passed. The two methods pass state to each other through the DataPrepareEntity
 * parameters.
 */
package com.zenronix.lbs.calc.settle;

import com.googlecode.aviator.AviatorEvaluator;
import com.zenronix.common.util.LBSException;
import com.zenronix.common.util.StringCommon;
import com.zenronix.lbs.calc.entity.DataPrepareEntity;
import com.zenronix.lbs.calc.entity.ServiceStructEntity;
import com.zenronix.lbs.calc.loadparam.CeilManager;
import com.zenronix.lbs.calc.loadparam.LoadFmtParam;
import com.zenronix.lbs.calc.util.LogUtil;
import com.zenronix.lbs.calc.util.expr.Parser;
import com.zenronix.lbs.calc.util.LBSCalcConstDef;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SettleWork
{
	private static Logger logger = Logger.getLogger(SettleWork.class);
	/**
	 * 增值数据获取管理类
	 */
	private CeilManager ceilManager;
	/**
	 * Used only for the fallback settlement cycle, which it renders as year and month, e.g.
	 * "202402".
	 */
	SimpleDateFormat dateFormate = new SimpleDateFormat("yyyyMM");

	/**
	 * <p><b>Description</b>:清算校验 <br>
	 * </p>
	 * 
	 * @param dataPrepare <br>
	 */
	public void settleData(DataPrepareEntity dataPrepare) {
		// This formula is expected to have been filled in by fmt from the message's columns.
		String settleFormula = dataPrepare.getParam("[SETTLE_FORMULA]");
		// 实例化清算类
		SettleCondition settleCondition = new SettleCondition();
		// 清算后实收话费
		double charge = 0;
		// 异常类型
		dataPrepare.addParam("[ABN_TYPE]", LBSCalcConstDef.CALC_NORMAL);
		try {
			settleFormula = dataPrepare.replaceParam("settle express", settleFormula);
			// Placeholders are replaced from the record first, then the text is evaluated as
			// arithmetic.
			charge = Parser.calc(settleFormula.trim());
		} catch (Exception e1) {
			logger.info("settle formula calc failed");
			// 非法计算关系
			dataPrepare.addParam("[ABN_TYPE]", LBSCalcConstDef.ABN_TYPE_24);
			// -1 marks a formula that could not be evaluated. The condition check below still runs
			// on its own, so such a record can be flagged as settled with this charge.
			charge = -1;
			e1.printStackTrace();
		}

		try {
			// 清算条件
			if (settleCondition.judgeSettleCondition(
					dataPrepare.getParam("[SETTLE_METHOD_ID]"), dataPrepare)) {
				// 满足清算条件
				dataPrepare.addParam("[SETTLE_FLAG]", LBSCalcConstDef.SETTLE_SUCCESS);
				// This clears the failure names that earlier groups left in [REASON] before a
				// later group passed.
				dataPrepare.addParam("[REASON]", "");
			} else {
				// 不满足清算条件
				dataPrepare.addParam("[SETTLE_FLAG]", LBSCalcConstDef.SETTLE_FAIL);
			}
		} catch (Exception e) {
			// conditions that cannot be judged do not hold
			dataPrepare.addParam("[SETTLE_FLAG]", LBSCalcConstDef.SETTLE_FAIL);
			e.printStackTrace();
		}
		// The charge is rounded to a whole number, e.g. 12.5 becomes "13" and the failure value -1
		// stays "-1".
		dataPrepare.addParam("[SETTLE_CHARGE]",
				Long.toString(Math.round(charge)));
		// 准备实际清算周期
		try {
			CeilManager c = new CeilManager(dataPrepare.getMemStruct());
			if (StringCommon.isNull(dataPrepare.getParam("[LATN_ID]"))) {
				// A record without a local network id gets "888" before the cycle lookup runs on
				// the same parameter store.
				dataPrepare.addParam("[LATN_ID]", "888");
			}
			String REAL_SETT_CYCLE_ID = c.getValue("[REAL_SETT_CYCLE_ID]");

			// 未取到时默认上个月
			if (StringCommon.isNull(REAL_SETT_CYCLE_ID)) {
				GregorianCalendar gc = new GregorianCalendar();
				gc.add(GregorianCalendar.MONTH, -1);
				// The fallback is the previous month; GregorianCalendar rolls back the year, so a
				// run in January yields December of the prior year.
				REAL_SETT_CYCLE_ID = dateFormate.format(gc.getTime());
			}
			dataPrepare.addParam("[REAL_SETT_CYCLE_ID]", REAL_SETT_CYCLE_ID);
		} catch (LBSException e1) {
			e1.printStackTrace();
		}

		// The charge cap is applied only to records that passed the conditions.
		if (dataPrepare.getParam("[SETTLE_FLAG]").equals(LBSCalcConstDef.SETTLE_SUCCESS)) {
			ChargeLimit cl = new ChargeLimit();
			try {
				cl.limit(dataPrepare);
			} catch (LBSException e) {
				// A failed cap check turns a passing record into a failing one.
				logger.error("msgId:[" + dataPrepare.getMsgId() + "] ChargeLimit error:", e);
				// without the cap checked the record is not settled
				dataPrepare.addParam("[SETTLE_FLAG]", LBSCalcConstDef.SETTLE_FAIL);
				e.printStackTrace();
			}
		}
	}

	/**
	 * <p>
	 * <b>功能</b>: 清算格式处理
	 * </p>
	 * 
	 * @param fields
	 * @param msgId
	 * @param serviceId
	 * @param busiSessionId
	 * @return
	 * @throws LBSException <br>
	 */
	public DataPrepareEntity fmt(String[] fields, String msgId, String serviceId,
			String busiSessionId ) throws LBSException {
		logger.info("[" + busiSessionId + "]" + "------------start settle message --------------------- !");
		DataPrepareEntity dataPrepare = new DataPrepareEntity();
		dataPrepare.setMsgId(msgId);
		dataPrepare.setBusiSessionId(busiSessionId);
		dataPrepare.setServiceId(serviceId);
		// The four settings below come from the service definition loaded for this serviceId.
		dataPrepare.addParam("[SERVICE_ID]", serviceId);
		dataPrepare.addParam("[SERVICE_CODE]",
				LoadFmtParam.getServiceDefineMap().get(serviceId)
				.getServiceCode());
		dataPrepare.addParam("[WRITE_REDIS]",
				LoadFmtParam.getServiceDefineMap().get(serviceId)
				.getWriteRedis());
		dataPrepare.addParam("[WRITE_DB]",
				LoadFmtParam.getServiceDefineMap().get(serviceId).getWriteDB());
		dataPrepare.addParam("[SERVICE_CLASS]",
				LoadFmtParam.getServiceDefineMap().get(serviceId)
						.getServiceClass());
		dataPrepare.addParam("[BUSI_SESSION_ID]", busiSessionId);
		
		// 取ServiceStruct
		List<ServiceStructEntity> serviceStruct = LoadFmtParam
				.getServiceStructMap().get(serviceId);
		// Without a column layout for the service the message cannot be parsed, so the whole
		// message is rejected.
		if (serviceStruct == null) {
			logger.error("[" + dataPrepare.getBusiSessionId() + "]" + "serviceStruct NO FOUND!");
			throw new LBSException(serviceId + " serviceStruct NO FOUND!");
		}
		Map<String,Object> envMap = new HashMap<String,Object>();
		// Reset for each message, so the lazily created CeilManager is bound to this message's
		// memStruct and not to a previous one.
		ceilManager = null;
		// 解析原始消息字段
		for (int i = 0; i < serviceStruct.size(); i++) {
			ServiceStructEntity curColInfo = serviceStruct.get(i);
			// Mode "1" takes the value from CeilManager, "2" takes the configured constant, "3"
			// evaluates an Aviator expression, and any other mode reads the raw message field.
			if ("1".equals(curColInfo.getNeedEnhance())) {
				// 增值项目直接通过CeilManager获取值
				if (ceilManager == null) {
					// Created once per message, bound to this message's memStruct.
					ceilManager = new CeilManager(dataPrepare.getMemStruct());
				}
				dataPrepare.getMemStruct().put("[" + curColInfo.getColCode().trim() + "]",
						ceilManager.getValue("[" + curColInfo.getColCode().trim() + "]"));
				// envMap holds every column filled so far under its bare code, with no brackets,
				// so later mode "3" expressions can refer to earlier columns only.
				envMap.put(curColInfo.getColCode().trim(), dataPrepare.getParam("[" + curColInfo.getColCode().trim() + "]"));
			} else {
				if("2".equals(curColInfo.getNeedEnhance())){
					dataPrepare.addParam("[" + curColInfo.getColCode().trim() + "]"
							, curColInfo.getExpressValue());
					envMap.put(curColInfo.getColCode().trim(), dataPrepare.getParam("[" + curColInfo.getColCode().trim() + "]"));
				}else if("3".equals(curColInfo.getNeedEnhance())){
					// Columns after this one are not visible yet; a null result is stored as the
					// text "null".
					String result = String.valueOf(AviatorEvaluator.execute(curColInfo.getExpressValue(),envMap));
					
					dataPrepare.addParam("[" + curColInfo.getColCode().trim() + "]",result);
					envMap.put(curColInfo.getColCode().trim(), dataPrepare.getParam("[" + curColInfo.getColCode().trim() + "]"));
				}else {
					// 消息前两列不属于业务字段
					if (fields.length < i + 3) {
						// The first two message fields are not business fields, so column i reads
						// fields[i+2]. Slots of derived columns are skipped, not compacted. With 5
						// fields, columns 0 to 2 fit, and column 3 would need 6.
						logger.error("[" + dataPrepare.getBusiSessionId() + "]"
								+ "message col size is not match with serviceStruct ");
						dataPrepare.addParam("[ABN_TYPE]", LBSCalcConstDef.ABN_TYPE_12);
						// A short message returns early with ABN_TYPE_12, leaving later columns
						// unset.
						return dataPrepare;
					}
					dataPrepare.addParam("[" + curColInfo.getColCode().trim() + "]"
							, fields[i + 2]);
					envMap.put(curColInfo.getColCode().trim(), dataPrepare.getParam("[" + curColInfo.getColCode().trim() + "]"));
				}
			}
			logger.info("[" + busiSessionId + "]" + "------------end enhance field "
					+ " [" + curColInfo.getColCode().trim() + "] value ["
					+dataPrepare.getParam("[" + curColInfo.getColCode().trim() + "]")
					+ "]--------------------- !");
		}
		// The whole parameter store is logged once all columns are filled.
		logger.info("[" + busiSessionId + "]" + LogUtil.format(dataPrepare.getMsgId(),
				dataPrepare.getServiceId(), dataPrepare.getBusiSessionId(),
				LBSCalcConstDef.STEP_SETTLE, dataPrepare.getMemStruct().toString()));
		return dataPrepare;
	}

}
