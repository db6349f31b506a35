/*
 * Caps the settle charge of a record against a running total kept per ratable resource, so the
 * amount settled never passes the section's cap. limit acts only for sections whose ratable
 * resource type is 5. It takes a ZooKeeper mutex from CuratorUtil around the read, compute and
 * write of the total through RataManager. Afterwards it writes the flag, the possibly cut charge,
 * the reason and the new total back into the record. A missing cap, owner code, owner value or
 * resource entry ends the call early with no params added.
 */
package com.zenronix.lbs.calc.settle;

import com.zenronix.common.util.LBSException;
import com.zenronix.common.util.SpringBeanUtil;
import com.zenronix.common.util.StringCommon;
import com.zenronix.lbs.calc.entity.DataPrepareEntity;
import com.zenronix.lbs.calc.entity.SectionEntity;
import com.zenronix.lbs.calc.loadparam.CeilManager;
import com.zenronix.lbs.calc.loadparam.LoadCalcParam;
import com.zenronix.lbs.calc.loadparam.LoadRataObject;
import com.zenronix.lbs.calc.loadparam.RataManager;
import com.zenronix.lbs.calc.util.CuratorUtil;
import com.zenronix.lbs.calc.util.LBSCalcConstDef;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.log4j.Logger;

public class ChargeLimit {
	private static Logger logger = Logger.getLogger(ChargeLimit.class);
	private static String synFlag = "1";

	/**
	 * Records whose section is unknown, has no ratable resource or has another resource type pass
	 * through with no params added.
	 */
	public void limit(DataPrepareEntity dataPrepare) throws LBSException {
		String PRICING_SECTION_ID = dataPrepare.getParam("[PRICING_SECTION_ID]");
		SectionEntity section = LoadCalcParam.getSectionALLMap().get(PRICING_SECTION_ID);

		String ref_obj_key_value = "";
		if(section!=null && !StringCommon.isNull(section.getRatableResourceId()) && "5".equals(section.getRATABLE_RESOURCE_TYPE())){
			String ref_obj_key = section.getOWNER_REF_CODE();
			CeilManager ceil = new CeilManager(dataPrepare.getMemStruct());
			RataManager rataManager = new RataManager(dataPrepare.getMemStruct());

			/**
			 * 如果是封顶值为空 那么不封顶
			 * 如果封顶值不为空，且获取封顶字段值不为空 则继续进行初始化操作
			 */
			if(StringCommon.isNull(section.getEndRefValueId())) {
				logger.error("can't find EndRefValueId  in section["+section.getPricingSectionId()+"]");
				return;
			}else if(StringCommon.isNull(ref_obj_key)) {
				logger.error("can't find owner_ref_code rata["+section.getRatableResourceId()+"] in ratable_resource");
				return;
			}
			// The owner value read through CeilManager is passed with the new total to
			// updateRataValue.
			ref_obj_key_value = ceil.getValue(ref_obj_key);
			if(StringCommon.isNull(ref_obj_key_value)){
				logger.error("owner_ref_code ["+ref_obj_key+"]  value is null");
				return;
			}
			if (!LoadRataObject.getRataEntityMap().containsKey(section.getRatableResourceId())) {
				logger.error("can't find rata["+section.getRatableResourceId()+"] in RATABLE_RESOURCE");
				return;
			}
			String SETTLE_FLAG = LBSCalcConstDef.SETTLE_SUCCESS;//1为结算  -1已达封顶值
			String REASON = "";//结算原因
			String ORI_SETTLE_CHARGE = dataPrepare.getParam("[SETTLE_CHARGE]");
			// Both the cap and the charge must parse as numbers; a NumberFormatException here is
			// thrown before any lock is taken.
			double END_REF_VALUE_ID = Double.parseDouble(section.getEndRefValueId());
			double SETTLE_CHARGE = Double.parseDouble(dataPrepare.getParam("[SETTLE_CHARGE]"));
			double CUR_RATABLE_VALUE = 0.0;
			String curCharge = "";
			CuratorUtil curatorUtil = (CuratorUtil)SpringBeanUtil.getBean("curatorUtil");
			InterProcessMutex lock = null;
			logger.debug("start charge limit ");
			try {
				// Every capped record uses the same lock path, so cap updates across workers run
				// one at a time and two workers cannot both read the same total and both settle
				// under the cap.
				lock = curatorUtil.getLock(curatorUtil.SETTLE_LOCK_PATH);
				logger.debug("start get distribute lock ");
				// If the lock is not obtained within 60 seconds, the total is not updated and the
				// record is left untouched: the caller gets an LBSException.
				if (lock.acquire(60L, TimeUnit.SECONDS)){
					logger.debug("get distribute lock success");
					curCharge = rataManager.getValue(section.getRatableResourceId());
					// No stored total counts as 0.
					curCharge = StringCommon.isNull(curCharge)?"0":curCharge;
					CUR_RATABLE_VALUE = Double.parseDouble(curCharge);
					//当前值>=封顶值则不结算
					if(CUR_RATABLE_VALUE>=END_REF_VALUE_ID){
						// At or over the cap the record is flagged -1 with a reason, but
						// SETTLE_CHARGE stays as it was and the stored total is rewritten
						// unchanged.
						SETTLE_FLAG = "-1";//1为结算  -1已达封顶值
						REASON = "佣金封顶不结算";
					//当前值<封顶值 且 封顶值-当前值>=结算费用
					}else if(CUR_RATABLE_VALUE<END_REF_VALUE_ID && (CUR_RATABLE_VALUE+SETTLE_CHARGE<=END_REF_VALUE_ID)){
						SETTLE_FLAG = LBSCalcConstDef.SETTLE_SUCCESS;//1为结算  -1已达封顶值
						CUR_RATABLE_VALUE += SETTLE_CHARGE;
					//当前值<封顶值 且 封顶值-当前值<结算费用
					}else if(CUR_RATABLE_VALUE<END_REF_VALUE_ID && (CUR_RATABLE_VALUE+SETTLE_CHARGE>END_REF_VALUE_ID)){
						SETTLE_FLAG = LBSCalcConstDef.SETTLE_SUCCESS;//1为结算
						// The charge is cut to what is left: a cap of 1000, a total of 900 and a
						// charge of 250 give a charge of 100 and a total of 1000.
						SETTLE_CHARGE = END_REF_VALUE_ID - CUR_RATABLE_VALUE;
						CUR_RATABLE_VALUE = END_REF_VALUE_ID;
					}
					// The total is written back while the lock is still held, in every branch
					// above.
					rataManager.updateRataValue(section.getRatableResourceId(),ref_obj_key_value,CUR_RATABLE_VALUE+"");
				}else{
					logger.debug("get distribute lock error");
					throw new LBSException("get distribute lock timeout");
				}
			}catch (Exception e) {
				logger.error("get zookeeper lock exception!!!",e);
				// The timeout exception thrown inside the try is also caught here and rewrapped,
				// so callers see "charge limit failed" with the cause attached.
				throw new LBSException("charge limit failed", e);
			}finally{
				try {
					// The lock is released only if this process holds it, which covers a failed
					// acquire; a release error is logged and not thrown, so the settled result
					// still goes into the record.
					if (lock != null && lock.isAcquiredInThisProcess()){
						lock.release();
					}
					logger.debug("release lock success");
				} catch (Exception e) {
					logger.error("release zookeeper lock fail",e);
				}
			}
			logger.info("msgId["+dataPrepare.getMsgId()+"],BusiSessionId["+dataPrepare.getBusiSessionId()+"],"
					+ "ORI_SETTLE_CHARGE["+ORI_SETTLE_CHARGE+"],SETTLE_CHARGE["+SETTLE_CHARGE+"],ORI_RATA_VALUE["+curCharge+"],AFTER_RATA_VALUE["
					+CUR_RATABLE_VALUE+"]");

			dataPrepare.addParam("[SETTLE_FLAG]", SETTLE_FLAG);
			// Stored through double concatenation, so a charge of 100 is written as 100.0.
			dataPrepare.addParam("[SETTLE_CHARGE]", SETTLE_CHARGE+"");
			dataPrepare.addParam("[REASON]", REASON);
			dataPrepare.addParam("[ORI_SETTLE_CHARGE]", ORI_SETTLE_CHARGE);
			// The new total is also put in the record with the ratable resource id itself as the
			// param name.
			dataPrepare.addParam(section.getRatableResourceId(), CUR_RATABLE_VALUE+"");
		}
	}

}
