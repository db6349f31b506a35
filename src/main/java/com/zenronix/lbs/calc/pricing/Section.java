/*
 * Evaluates one pricing section against a record: the section's conditions are checked first, then
 * every tariff linked to the section is charged and the charges are summed into [CALC_CHARGE]. For
 * each tariff, usage is taken from the record param named by the section's reference code, clipped
 * to the tariff's start/end band and converted to whole rate units. The tariff's formula is then
 * evaluated with the record's params and multiplied by that unit count.
 */
package com.zenronix.lbs.calc.pricing;

import com.zenronix.lbs.calc.entity.DataPrepareEntity;
import com.zenronix.lbs.calc.entity.SectionEntity;
import com.zenronix.lbs.calc.entity.TariffEntity;
import com.zenronix.lbs.calc.loadparam.LoadCalcParam;
import com.zenronix.lbs.calc.util.LogUtil;
import com.zenronix.lbs.calc.util.expr.Parser;
import com.zenronix.lbs.calc.util.LBSCalcConstDef;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * 定价单元处理类
 * 
 */
public class Section

{

	private static Logger logger = Logger.getLogger(Section.class);

	/**
	 * 取定价单元数据，并进行定价单元条件运算
	 * 
	 * @param section
	 * @param dataPrepare
	 * @return
	 */
	public boolean adpSection(SectionEntity section,
			DataPrepareEntity dataPrepare) {
		logger.info("["
				+ dataPrepare.getBusiSessionId()
				+ "]"
				+ LogUtil.format(dataPrepare.getMsgId(),
						dataPrepare.getServiceId(),
						dataPrepare.getBusiSessionId(), "SECTION",
						"--------------start deal PRICING_SECTION_ID["
								+ section.getPricingSectionId() + "]"
								+ "--------------"));

		// A new condition evaluator is built on each call; it keeps no state between evaluations.
		SectionCondition sectionCondition = new SectionCondition();
		// 验证定价单元条件
		if (sectionCondition.judgeSectionCondition(section, dataPrepare)) {
			return calc(section, dataPrepare);
		} else {
			return false;
		}

	}

	/**
	 * 按照单元包取资费数据，进行定价
	 * 
	 * 说明：根据定价单元取用户当前参与定价（PRICING_REF_OBJECT）指标所在的范围，结合原子资费的公式，放入 计费结果集。
	 * 
	 * @param section
	 * @param dataPrepare
	 * @return
	 */
	public boolean calc(SectionEntity section, DataPrepareEntity dataPrepare) {
		logger.info("["
				+ dataPrepare.getBusiSessionId()
				+ "]"
				+ LogUtil.format(dataPrepare.getMsgId(),
						dataPrepare.getServiceId(),
						dataPrepare.getBusiSessionId(), "TARIFF",
						 "--------------start find tariff PRICING_SECTION_ID["
										+ section.getPricingSectionId() + "]"
										+ "--------------"));
		dataPrepare.addParam("[PRICING_SECTION_ID]",
				section.getPricingSectionId());

		Collection<TariffEntity> tariffs = LoadCalcParam.getTariffMap().get(
				section.getTariffId());

		String refKey = section.getPricingRefObjectCode();// 如[PARAM_MEAS_CYCLE]
		String refValue = dataPrepare.getParam(refKey);// 资源中的值
		refKey = refKey.replace("[", "");
		refKey = refKey.replace("]", "");
		// No tariffs returns false without setting ABN_TYPE, so PricingWork simply tries the next
		// section.
		if (tariffs == null || tariffs.size() < 1) {
			return false;
		}

		String measureDomain = section.getMeasureDomain();
		Long totalCharge = 0L;
		for (TariffEntity tariff : tariffs) {

			logger.info("["
					+ dataPrepare.getBusiSessionId()
					+ "]"
					+ LogUtil.format(
							dataPrepare.getMsgId(),
							dataPrepare.getServiceId(),
							dataPrepare.getBusiSessionId(),
							"TARIFF",
							"--------------start calc tariff PRICING_TARIFF_ID["
									+ tariff.getTariffId()
									+ ","
									+ tariff.getTariffSeq() + "]"
									+ "--------------"));

			String formula = tariff.getScaledRateValueId();
			String tailMod = tariff.getTailMode();
			String startValue = tariff.getStartRefValue();
			String endValue = tariff.getEndRefValue();

			// Stays 1 when the reference param is missing, so the formula result is then charged
			// once.
			long mValue = 1;
			String tariffSeq = tariff.getTariffSeq();
			// A null rate unit counts as 1. These number parses, and the Long parses of the band
			// below, are outside the try, so non-numeric text there throws out of calc instead of
			// producing ABN_TYPE_24.
			int rateUnit = Integer.valueOf(tariff.getRateUnit() == null ? "1"
					: tariff.getRateUnit());

			Long calcValue = 0L;
			double measureValue = 0.0D;
			if (refValue != null) {

				// Band example: start 100, end 200, rate unit 30. A value of 260 gives
				// 200-100=100, so 3.33 rounds up to 4 units; 150 gives 50, so 1.67 rounds up to 2
				// units; 80 gives 0 units.
				if (Long.valueOf(refValue) >= Long.valueOf(startValue)
						&& Long.valueOf(refValue) <= Long.valueOf(endValue)) {
					// 取【区间】内的使用量
					calcValue = Long.valueOf(refValue)
							- Long.valueOf(startValue);
				} else if (Long.valueOf(refValue) > Long.valueOf(endValue)) {
					// 取【区间】全部使用量
					calcValue = Long.valueOf(endValue)
							- Long.valueOf(startValue);
				} else if (Long.valueOf(refValue) < Long.valueOf(startValue)) {
					calcValue = 0L;
				}
				measureValue = ((double) calcValue / rateUnit);
				// 计量单位数向上取整
				mValue = getInt(measureValue, "2");
			}

			double charge = 0D;
			try {
				// Placeholders in the formula are filled from the record and the result is a
				// per-unit charge. The tariff id and seq are overwritten for each tariff, so the
				// last tariff's values remain on the record.
				formula = dataPrepare.replaceParam("calc express", formula);
				charge = Parser.calc(formula);

				charge = mValue * charge;

				// 计费数据都写完整
				dataPrepare.addParam("[ABN_TYPE]", LBSCalcConstDef.CALC_NORMAL);
				dataPrepare
						.addParam("[ACCT_ITEM_TYPE_ID]",
								section.getAcctItemTypeId());
				dataPrepare.addParam("[PRICING_SECTION_ID]",
						section.getPricingSectionId());

				// 在定价结果放入资费ID、定价SEQ，同一帐目项的金额进行累加
				totalCharge += getInt(charge, tailMod);
				dataPrepare.addParam("[PRICING_TARIFF_ID]",
						tariff.getTariffId());
				dataPrepare.addParam("[PRICING_TARIFF_SEQ]",
						tariff.getTariffSeq());
			} catch (Exception e) {
				// Any failure in substitution or evaluation sets ABN_TYPE_24, which PricingWork
				// treats as fatal for the whole offer.
				dataPrepare.addParam("[ABN_TYPE]", LBSCalcConstDef.ABN_TYPE_24);
				charge = -1;
				e.printStackTrace();
				return false;
			}

		}
		logger.info("[CALC_CHARGE]:"
				+ Long.toString(totalCharge));
		// Written only after every tariff succeeded.
		dataPrepare.addParam("[CALC_CHARGE]",
				Long.toString(totalCharge));

		return true;
	}

	/**
	 * 取不舍位的整数。 1:取整 舍位 2：向上取整 3：四舍五入取整
	 * 
	 * @param v_f
	 * @param v_Mode
	 * @return
	 */
	long getInt(double v_f, String v_Mode) {
		// The cast truncates toward zero. Mode "1" returns it as is, mode "2" rounds up and mode
		// "3" uses Math.round; any other mode, including null, truncates. For 2.3 the modes give
		// 2, 3 and 2; for -1.5, mode "2" gives -1.
		long lValues = (long) (v_f);
		if ("1".equals(v_Mode)) {
			return lValues;
		} else if ("2".equals(v_Mode)) {
			if (0 < v_f - lValues) {
				lValues = lValues + 1;
			}
			return lValues;
		} else if ("3".equals(v_Mode)) {
			return Math.round(v_f);
		}
		return lValues;

	}

}
