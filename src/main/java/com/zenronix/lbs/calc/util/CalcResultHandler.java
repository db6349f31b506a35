/*
 * Turns computed results into outbound messages: a JSON response stored in Redis, and
 * pipe-delimited rows sent to RocketMQ whose fields follow the parameter order of a named SQL
 * definition. The static Redis writer needs no instance, while the two MQ writers use the
 * producer, topic and tag given to the constructor. Each MQ writer builds an SQL code from the
 * service code plus a suffix, checks that DBManager holds that SQL, lets genDbDate build one row
 * per entity, and sends the rows in order through SendMQ, turning any send failure into
 * LBSException.
 */
package com.zenronix.lbs.calc.util;

import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.zenronix.common.db.DBManager;
import com.zenronix.common.db.entity.Sqlinfo;
import com.zenronix.common.redis.IRedisClient;
import com.zenronix.common.util.DateUtil;
import com.zenronix.common.util.LBSException;
import com.zenronix.common.util.SpringBeanUtil;
import com.zenronix.common.util.StringCommon;
import com.zenronix.lbs.calc.entity.DataPrepareEntity;
import com.zenronix.lbs.calc.loadparam.LoadFmtParam;
import com.zenronix.lbs.calc.loadparam.ProgramInit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

public class CalcResultHandler {

	private static Logger logger = Logger.getLogger(CalcResultHandler.class);
	private DefaultMQProducer m_producer;
	private String topicName;
	private String tag;
	/**
	 * Read once when the class loads, so ProgramInit.PROGRAM_CONFIG must already be populated by
	 * then.
	 */
	private static String dcakeyPre = ProgramInit.PROGRAM_CONFIG.get("dca.keypre");

	public CalcResultHandler(DefaultMQProducer m_producer, String topicName, String tag) {
		this.m_producer = m_producer;
		this.topicName = topicName;
		this.tag = tag;
	}

	/**
	 * write result to Redis
	 * 
	 * @param dataPrepare
	 */
	public static void writeResult2Redis(DataPrepareEntity dataPrepare) {

		// A null entity, or one whose [WRITE_REDIS] parameter is anything but exactly "1", writes
		// nothing.
		if (dataPrepare == null || !"1".equals(dataPrepare.getParam("[WRITE_REDIS]"))) {
			return;
		}

		String ABN_TYPE = StringCommon.trimNull(dataPrepare.getParam("[ABN_TYPE]"));
		// Success needs both a normal type (empty or CALC_NORMAL "0") and a non-empty charge; with
		// ABN_TYPE "0" but no [CALC_CHARGE] the result is a failure whose RspCode is "0".
		boolean success = (StringCommon.isNull(ABN_TYPE) || LBSCalcConstDef.CALC_NORMAL.equals(ABN_TYPE))
				&& !StringCommon.isNull(dataPrepare.getParam("[CALC_CHARGE]"));
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("TopicTag", dataPrepare.getServiceId());
		result.put("TransactionID", dataPrepare.getBusiSessionId());
		result.put("RspCode", success ? "0" : ABN_TYPE);
		result.put("RspDesc",
				success ? "" : ProgramInit.PROGRAM_CONFIG.get("tpss.error.abntype_" + ABN_TYPE));
		result.put("RspTime", DateUtil.sysDateYYYYMMDDHHMMSS());

		result.put("CHARGE", success ? dataPrepare.getParam("[CALC_CHARGE]") : "");
		
		if (success) {
			// Extra response fields are listed per [SERVICE_CODE], with success and error using
			// separate lists.
			List<String> succeCols = LoadFmtParam.getSuccessNoticeMap().get(dataPrepare.getParam("[SERVICE_CODE]"));
			if (succeCols != null && succeCols.size() > 0) {
				for (String col : succeCols) {
					// Each column is in bracket form such as "[X]" and becomes key "X", so it must
					// be at least two characters long; keys already set above, such as CHARGE, are
					// never overwritten.
					if(!result.containsKey(col.substring(1, col.length() - 1))){
						result.put(col.substring(1, col.length() - 1), StringCommon.trimNull(dataPrepare.getParam(col)));
					}
				}
			}
		} else {
			List<String> errorCols = LoadFmtParam.getErrorNoticeMap().get(dataPrepare.getParam("[SERVICE_CODE]"));
			if (errorCols != null && errorCols.size() > 0) {
				for (String col : errorCols) {
					if(!result.containsKey(col.substring(1, col.length() - 1))){
						result.put(col.substring(1, col.length() - 1), StringCommon.trimNull(dataPrepare.getParam(col)));
					}
				}
			}
		}
		JSONObject obj = JSONObject.fromObject(result);
		logger.info("[" + dataPrepare.getBusiSessionId() + "] writeResult2Redis " + obj.toString());
		// The Redis client is looked up from the Spring context on every call.
		IRedisClient jodisPoolClient = (IRedisClient) SpringBeanUtil.getBean("jodisPoolClient");
		try {
			// The key is prefix + serviceId + ":" + busiSessionId; a failed write is only printed,
			// and the caller is not told.
			jodisPoolClient.set(dcakeyPre + dataPrepare.getServiceId() + ":" + dataPrepare.getBusiSessionId(), obj.toString());
		} catch (LBSException e) {
			e.printStackTrace();
		}

	}

	/**
	 * write list to Mq
	 * 
	 * @param settleResultMap
	 * @param serviceCode
	 *            :dbdata prefix
	 * @throws LBSException
	 */
	public void writeCalcListToMQ(Map<String, List<DataPrepareEntity>> settleResultMap, String serviceCode,
			final String busiSessionId) throws LBSException {
		// A null service code is only logged; processing continues with codes such as "null_CALC".
		if (StringCommon.isNull(serviceCode)) {
			logger.warn("writeCalcListToMQ serviceCode is null !");
		}
		String NORMAL_SQL = serviceCode + "_CALC";
		String ABN_SQL = serviceCode + "_CALC_ABN";

		List<DataPrepareEntity> settleListNOR = settleResultMap.get("NORMAL");

		List<DataPrepareEntity> settleListABN = settleResultMap.get("ABN");

		// //////////////////////////MQ-NOR-DATA/////////////////////////////
		if (settleListNOR != null && settleListNOR.size() > 0) {
			if (DBManager.getInstance().getSql(NORMAL_SQL) != null) {
				List<String> result = genDbDate(settleListNOR, NORMAL_SQL);

				// The first failed send skips the rest of this list and is thrown to the caller.
				try {
					for (String tempMsg : result) {
						SendMQ.sendMsg(m_producer, topicName, tag, tempMsg);
					}
				} catch (Exception e) {
					throw new LBSException("send to MQ failed", e);
				}
			} else {
				logger.warn("[" + busiSessionId + "]" + "writeCalcListToMQ no found sql by sql code [" + serviceCode
						+ "_CALC" + "]");
			}
		} else {// #############MQ-ABN-DATA#############################################
			// The ABN rows are sent only when the NORMAL list is missing or empty, so one call
			// never sends both lists.
			if (DBManager.getInstance().getSql(ABN_SQL) != null) {
				List<String> result = genDbDate(settleListABN, ABN_SQL);

				try {
					for (String tempMsg : result) {
						SendMQ.sendMsg(m_producer, topicName, tag, tempMsg);
					}
				} catch (Exception e) {
					throw new LBSException("send to MQ failed", e);
				}
			} else {
				logger.warn("[" + busiSessionId + "]" + "writeCalcListToMQ no found sql by sql code [" + serviceCode
						+ "_CALC_ABN" + "]");
			}
		}
		logger.info("[" + busiSessionId + "]" + "-----end writeCalcListToMQ ----------");

	}
	
	/**
	 * write list to Mq
	 * 
	 * @param dataPrepareEntity
	 * @param serviceCode
	 *            :dbdata prefix
	 * @throws LBSException
	 */
	public void writeSettleListToMQ(DataPrepareEntity dataPrepareEntity, String serviceCode, final String busiSessionId)
			throws LBSException {
		if (StringCommon.isNull(serviceCode)) {
			logger.warn("writeCalcListToMQ serviceCode is null !");
		}
		// The same entity is sent under two SQL codes, settle first and then calc; a code with no
		// SQL definition is skipped without a log.
		String update_Settle_SQL = serviceCode + "_UPD_SETTLE";
		String update_CALC_SQL = serviceCode + "_UPD_CALC";

		// Each SQL code is given its own single-element list.
		List<DataPrepareEntity> s1 = new ArrayList<DataPrepareEntity>();
		s1.add(dataPrepareEntity);
		List<DataPrepareEntity> s2 = new ArrayList<DataPrepareEntity>();
		s2.add(dataPrepareEntity);

		DBManager instance = DBManager.getInstance();
		Sqlinfo sqlinfo1 = instance.getSql(update_Settle_SQL);
		Sqlinfo sqlinfo2 = instance.getSql(update_CALC_SQL);

		if (sqlinfo1 != null) {
			List<String> result = genDbDate(s1, update_Settle_SQL);

			try {
				for (String tempMsg : result) {
					SendMQ.sendMsg(m_producer, topicName, tag, tempMsg);
				}
			} catch (Exception e) {
				// A failure here is thrown before the calc update is attempted.
				throw new LBSException("send to MQ failed", e);
			}
		}

		if (sqlinfo2 != null) {
			List<String> result2 = genDbDate(s2, update_CALC_SQL);

			try {
				for (String tempMsg : result2) {
					SendMQ.sendMsg(m_producer, topicName, tag, tempMsg);
				}
			} catch (Exception e) {
				throw new LBSException("send to MQ failed", e);
			}
		}

		logger.info("[" + busiSessionId + "]" + "-----end writeSettleListToMQ ----------");

	}

	/**
	 * generate sql-data for interface
	 * 
	 * @param settleList
	 * @param sqlCode
	 * @return
	 */
	private static List<String> genDbDate(List<DataPrepareEntity> settleList, String sqlCode) {
		// Callers have already checked that getSql(sqlCode) is non-null; the parameter order of
		// the Sqlinfo decides the field order.
		List<String> result = new ArrayList<String>();
		DBManager instance = DBManager.getInstance();
		Sqlinfo sqlinfo = instance.getSql(sqlCode);
		List<String> finalParametersList = sqlinfo.getSortFinalParametersList();
		
		for (DataPrepareEntity dataPrepareEntity : settleList) {

			StringBuffer resultMsg = new StringBuffer();
			// Every row's header takes the first entity's service and session id, e.g.
			// "S1|B7|X_CALC|v1|v2" for two parameters.
			resultMsg.append(settleList.get(0).getServiceId() + "|" + settleList.get(0).getBusiSessionId() + "|"
					+ sqlCode);

			for (String paramKey : finalParametersList) {
				// add param
				resultMsg.append("|"
						+ StringCommon.replaceSplitStr(StringCommon.trimNull(dataPrepareEntity.getParam(paramKey))));
			}
			result.add(resultMsg.toString());
		}

		return result;
	}

	public static void main(String[] args) {

	}

}
