/*
 * Expands each priced record into one settlement record per settle-method relation of its pricing
 * section, spreading the record's charge over settlement months. splitList looks up the relations
 * in the shared map from LoadSettleParam and clones the record for each one. It stamps each copy
 * with that relation's fields and asks getSettleBillingCycleId for the month the copy settles in.
 * For 48A records, and 48C records whose charge is not -1, the earlier copies take a rounded
 * charge from the settle formula and the copy at position TOTAL_MONTH takes what remains, so with
 * exactly TOTAL_MONTH relations the parts add up to the original charge.
 */
package com.zenronix.lbs.calc.pricing;

import com.google.common.collect.ArrayListMultimap;
import com.zenronix.common.util.StringCommon;
import com.zenronix.lbs.calc.entity.DataPrepareEntity;
import com.zenronix.lbs.calc.loadparam.LoadSettleParam;
import com.zenronix.lbs.calc.settle.SectionSettleMethodRelEntity;
import com.zenronix.lbs.calc.util.expr.Parser;
import com.zenronix.lbs.calc.util.LBSCalcConstDef;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;

public class SplitCalcList{
	
	private static Logger logger = Logger.getLogger(SplitCalcList.class);
	
	public List<DataPrepareEntity> splitList(List<DataPrepareEntity> normalDataPreparelist) {
		logger.info("start split calc record size["+normalDataPreparelist.size()+"]----------");
		ArrayListMultimap<String, SectionSettleMethodRelEntity> sectionSettleMethodRelMap=LoadSettleParam.getSectionSettleMethodRelMap();
		List<DataPrepareEntity> result = new ArrayList<DataPrepareEntity>();
		if(normalDataPreparelist !=null && normalDataPreparelist.size()>0)
		{
			for(DataPrepareEntity dataPrepare : normalDataPreparelist) {
				String billingCycleId=dataPrepare.getParam("[MONTH_ID]");
				String SUM_EVENT_TYPE = dataPrepare.getParam("[SUM_EVENT_TYPE]");
				// CALC_CHARGE is parsed for every record whatever its event type, so a non-numeric
				// value throws NumberFormatException and stops the whole split.
				Long TOTALCHARGE=Long.parseLong(dataPrepare.getParam("[CALC_CHARGE]"));
				// ArrayListMultimap.get returns an empty collection for an unknown section, so
				// such a record yields no output rather than failing.
				Collection<SectionSettleMethodRelEntity> sectionSettleMethodRelList = sectionSettleMethodRelMap.get(dataPrepare.getParam("[PRICING_SECTION_ID]"));
				// indexMonth is the 1-based position of the current relation, and curTotalCharge
				// sums the rounded charges already given to earlier copies.
				int indexMonth=0;
				int curTotalCharge=0;
				for(SectionSettleMethodRelEntity sectionSettleMethod : sectionSettleMethodRelList)
				{
					indexMonth++;
					int TOTAL_MONTH = Integer.parseInt(sectionSettleMethod.getTotalMonth());
					DataPrepareEntity copyDataPrepare = dataPrepare.clone();
					copyDataPrepare.addParam("[SETTLE_METHOD_ID]", sectionSettleMethod.getSettleMethodId());
					copyDataPrepare.addParam("[TOTAL_MONTH]", sectionSettleMethod.getTotalMonth());
					copyDataPrepare.addParam("[SETTLE_METHOD_DETAIL_ID]", sectionSettleMethod.getSettleMethodDetailId());
					copyDataPrepare.addParam("[OFFSET_MONTH]", sectionSettleMethod.getMonth());
					copyDataPrepare.addParam("[SETTLE_FORMULA]", sectionSettleMethod.getSettleFormula());
					copyDataPrepare.addParam("[ABN_TYPE]", LBSCalcConstDef.CALC_NORMAL);
					String settleBillingCycleId=getSettleBillingCycleId(billingCycleId,sectionSettleMethod.getMonth());
					copyDataPrepare.addParam("[BILLING_CYCLE_ID]",settleBillingCycleId);
					//48A，或calc_charge不为-1的48C：按结算公式拆分到各月
					if(LBSCalcConstDef.SUM_EVENT_TYPE_48A.equals(SUM_EVENT_TYPE) || (LBSCalcConstDef.SUM_EVENT_TYPE_48C.equals(SUM_EVENT_TYPE) && !dataPrepare.getParam("[CALC_CHARGE]").equals("-1"))) {
						//判断当前记录是否为最后一条结算记录
						if(indexMonth<TOTAL_MONTH) {
							double charge=0;
							try{
								// The formula is filled from the copy's own params, including the
								// settle fields just added, before Parser evaluates it.
								String settleFormula=copyDataPrepare.replaceParam("settle express", sectionSettleMethod.getSettleFormula());
								charge=Parser.calc(settleFormula.trim());
							}catch (Exception e) {
								logger.info("settle formula calc failed");
								copyDataPrepare.addParam("[ABN_TYPE]", LBSCalcConstDef.ABN_TYPE_24);
								// A failed formula marks the copy ABN_TYPE_24 with charge -1, and
								// that -1 also enters curTotalCharge, so the remainder copy grows
								// by 1.
								charge=-1;
								e.printStackTrace();
							}
							// Example: a total of 100 over 3 months with formulas giving 33.4 each
							// gives copies of 33 and 33 and a curTotalCharge of 66, so the third
							// copy gets 100-66 = 34.
							curTotalCharge += Math.round(charge);
							copyDataPrepare.addParam("[SETTLE_FORMULA]", String.valueOf(Math.round(charge)));
							copyDataPrepare.addParam("[CALC_CHARGE]", String.valueOf(Math.round(charge)));
						}else {
							//最后一条记录取总费用减去已拆分费用
							copyDataPrepare.addParam("[SETTLE_FORMULA]", String.valueOf(TOTALCHARGE-curTotalCharge));
							copyDataPrepare.addParam("[CALC_CHARGE]", String.valueOf(Math.round((TOTALCHARGE-curTotalCharge)*1.0)));
						}
					}else if(LBSCalcConstDef.SUM_EVENT_TYPE_48B.equals(SUM_EVENT_TYPE) || (LBSCalcConstDef.SUM_EVENT_TYPE_48C.equals(SUM_EVENT_TYPE) && dataPrepare.getParam("[CALC_CHARGE]").equals("-1"))){
						// These copies keep the cloned CALC_CHARGE unsplit; any other event type
						// also keeps the cloned charge, with no branch taken.
						copyDataPrepare.addParam("[ABN_TYPE]", LBSCalcConstDef.CALC_NORMAL);
					}
					result.add(copyDataPrepare);
				}
			}
		}
		logger.info("end split calc record size["+result.size()+"]----------");
		return result;
	}
	
	/**
	 * Returns the yyyyMM month that lies month-1 months after billingCycleId, so 202311 with month
	 * 3 gives 202401 and month 1 gives the same month; an empty billingCycleId counts from last
	 * month of the current date.
	 */
	public String getSettleBillingCycleId(String billingCycleId,String month) {
		SimpleDateFormat dateFormate = new SimpleDateFormat("yyyyMM");
		String settleBillingCycleId="";
		if(StringCommon.isNull(billingCycleId)){
			GregorianCalendar gc = new GregorianCalendar();
			gc.add(GregorianCalendar.MONTH, -1);
			billingCycleId = dateFormate.format(gc.getTime());
		}
		try {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(dateFormate.parse(billingCycleId));
			gc.add(GregorianCalendar.MONTH, Integer.parseInt(month)-1);
			settleBillingCycleId=dateFormate.format(gc.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// A ParseException leaves the result empty, while a non-numeric month is not caught and
		// throws.
		return settleBillingCycleId;
	}
	
	public static void main(String[] args) {
		// Prints the cycle for an empty billing cycle with offset 1, which is last month.
		SplitCalcList split = new SplitCalcList();
		System.out.println(split.getSettleBillingCycleId("", "1"));
	}
}
