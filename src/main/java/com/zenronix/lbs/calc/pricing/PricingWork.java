/*
 * Prices one usage record against a map of offers keyed by offer category: discount offers are
 * tried first, then basic offers, and each offer goes through plan, strategy and section lookups
 * from the loaded parameters. Per-strategy results go into the normal list and formula failures go
 * into the abnormal list. If nothing priced, the record itself is added to the abnormal list. At
 * the end, any abnormal entry, or an empty normal list, clears all normal results. The same
 * Section instance and the discount-found flag are kept across calls on one instance.
 */
package com.zenronix.lbs.calc.pricing;

import com.zenronix.common.util.LBSException;
import com.zenronix.lbs.calc.entity.DataPrepareEntity;
import com.zenronix.lbs.calc.entity.PricingPlanEntity;
import com.zenronix.lbs.calc.entity.PricingRuleInstanceEntity;
import com.zenronix.lbs.calc.entity.SectionEntity;
import com.zenronix.lbs.calc.entity.StrategyEntity;
import com.zenronix.lbs.calc.loadparam.LoadCalcParam;
import com.zenronix.lbs.calc.util.LogUtil;
import com.zenronix.lbs.calc.util.LBSCalcConstDef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 定价处理类
 * 
 */
public class PricingWork {

	private static Logger logger = Logger.getLogger(PricingWork.class);

	/**
	 * Created once in the constructor and reused for every section evaluated by every call on this
	 * instance.
	 */
	private Section section = null;

	/**
	 * Set to true when a discount offer prices, and never cleared in this class, so later pricing
	 * calls on the same instance skip basic offers.
	 */
	private boolean findDiscountOffer = false;
	/**
	 *正常计费成功 
	 */
	private List<DataPrepareEntity> normalDataPreparelist = null;
	/**
	 * 异常列表
	 */
	private List<DataPrepareEntity> abnormalDataPreparelist = null;

	/**
	 * 构造
	 * 
	 * @param normalDataPreparelist
	 * @param abnormalDataPreparelist
	 */
	public PricingWork(List<DataPrepareEntity> normalDataPreparelist,
			List<DataPrepareEntity> abnormalDataPreparelist) {
		// The caller's lists are kept by reference, so anything pricing adds or clears is seen by
		// the caller through the same objects; a null argument gets a fresh empty list instead.
		if (normalDataPreparelist == null) {
			this.normalDataPreparelist = new ArrayList<DataPrepareEntity>();
		} else {
			this.normalDataPreparelist = normalDataPreparelist;
		}

		if (abnormalDataPreparelist == null) {
			this.abnormalDataPreparelist = new ArrayList<DataPrepareEntity>();
		} else {
			this.abnormalDataPreparelist = abnormalDataPreparelist;
		}
		if (this.section == null) {
			this.section = new Section();
		}
	}

	/**
	 * 定价主逻辑
	 * 
	 * @throws LBSException
	 */
	public void pricing(DataPrepareEntity dataPrepare,
			Map<String, Collection<PricingRuleInstanceEntity>> offers)
			throws LBSException {
		// 先找主优惠
		Collection<PricingRuleInstanceEntity> discountOffers = offers
				.get(LBSCalcConstDef.DISCOUNT_OFFER);
		// Discount offers are tried in the collection's iteration order and the first success
		// stops the loop. A failed offer also stops it once the abnormal list is non-empty, which
		// happens when pricingOneOffer hit a formula error (ABN_TYPE_24).
		if (discountOffers != null && discountOffers.size() > 0) {
			for (PricingRuleInstanceEntity instanceEntity : discountOffers) {
				if (pricingOneOffer(instanceEntity, dataPrepare)) {// 必须一个生效优惠找到
					this.findDiscountOffer = true;
					break;
				} else if (this.abnormalDataPreparelist.size() > 0) {
					// 如果主优惠没计费成功就不往下走
					break;
				}
			}
		}
		// Basic offers are tried only when no discount offer priced and nothing is abnormal. A
		// discount offer that failed only on a plan, strategy or section lookup leaves the
		// abnormal list empty, so basic offers are still tried.
		if (findDiscountOffer == false && this.abnormalDataPreparelist.size() < 1) {
			// 再找基础优惠
			Collection<PricingRuleInstanceEntity> basicOffers = offers
					.get(LBSCalcConstDef.BASIC_OFFER);
			if (basicOffers != null && basicOffers.size() > 0) {
				for (PricingRuleInstanceEntity instanceEntity : basicOffers) {
					if (pricingOneOffer(instanceEntity, dataPrepare)) {
						// 找到生效优惠
						break;
					}
				}
			}
		}
		// Both lists empty means no offer produced a result. A more specific code already written
		// to the record by pricingOneOffer (ABN_TYPE_15, 16, 21 or 22) is kept; otherwise
		// ABN_TYPE_25 is used.
		if(this.normalDataPreparelist.size()==0 &&
				   this.abnormalDataPreparelist.size()==0){
	   		if(dataPrepare.getParam("[ABN_TYPE]")==null){
		   		dataPrepare.addParam("[ABN_TYPE]", LBSCalcConstDef.ABN_TYPE_25);
		   		//此业务未找到任一有效资费
		   	}
		   	this.abnormalDataPreparelist.add(dataPrepare);
		}	
		// One abnormal entry discards every normal result. For example, if strategy 1 of an offer
		// priced and strategy 2 then hit a formula error, strategy 1's record is dropped and only
		// the error record remains.
		if (this.abnormalDataPreparelist.size() > 0
				|| this.normalDataPreparelist.size() < 1) {
			// 没找生效优惠 生效优惠有问题
			// 异常
			if(dataPrepare.getParam("[ABN_TYPE]")==null){
		   		dataPrepare.addParam("[ABN_TYPE]", LBSCalcConstDef.ABN_TYPE_25);
		   	}
			//已经生成的计费数据都不用送话单，并且只保留错误数据
			normalDataPreparelist.clear();
			logger.error("["
					+ dataPrepare.getBusiSessionId()
					+ "]"
					+ LogUtil.format(
							dataPrepare.getMsgId(),
							dataPrepare.getServiceId(),
							dataPrepare.getBusiSessionId(),
							"PRICING",
							"can't find the pricing  "
									+ dataPrepare.getMemStruct().toString()));
		}

	}

	/**
	 * 一个PRODUCT处理 主资费计费 主资费如果原子资费没计费成功也为失败
	 * 
	 * @param offerInstEntity
	 * @param dataPrepare
	 * @return
	 */
	public boolean pricingOneOffer(PricingRuleInstanceEntity offerInstEntity,
			DataPrepareEntity dataPrepare) {
		logger.info("["
				+ dataPrepare.getBusiSessionId()
				+ "]"
				+ LogUtil.format(dataPrepare.getMsgId(),
						dataPrepare.getServiceId(),
						dataPrepare.getBusiSessionId(), "PLAN",
						"--------------start deal PRICING_PLAN_ID["
								+ offerInstEntity.getPricingPlanId() + "]"
								+ "--------------"));
		// Becomes true once any strategy matches a section, and is not reset for later strategies.
		// The result is therefore true when at least one strategy priced, even if later strategies
		// found no section.
		boolean sectionFlag = false;
		// 将相关数据放入计费数据
		dataPrepare.addParam("[PRICING_PLAN_ID]",
				offerInstEntity.getPricingPlanId());
		dataPrepare.addParam("[OFFER_ID]",
				offerInstEntity.getPricingRuleId());
		dataPrepare.addParam("[OFFER_INST_ID]",
				offerInstEntity.getRuleInstanceId());
		dataPrepare.addParam("[OBJECT_INST_TYPE]",
				offerInstEntity.getObjectType());
		// 取资费计划数据
		PricingPlanEntity plan = LoadCalcParam.getOfferPlanMap().get(
				offerInstEntity.getPricingPlanId());
		// Failure codes are written onto the input record itself so that pricing() can report them
		// instead of the default ABN_TYPE_25. Only a plan state of exactly "1" passes.
		if (plan == null) {
			logger.error("["
					+ dataPrepare.getBusiSessionId()
					+ "]--------["
					+ offerInstEntity.getPricingPlanId()
					+ "]----can not find plan ----"
					);
			dataPrepare.addParam("[ABN_TYPE]", LBSCalcConstDef.ABN_TYPE_15);
			return false;
		} else if ("1".equals(plan.getPricingPlanState()) == false) {
			logger.error("["
					+ dataPrepare.getBusiSessionId()
					+ "]--------["
					+ offerInstEntity.getPricingPlanId()
					+ "]--- plan state is invalid ----"
					);

			dataPrepare.addParam("[ABN_TYPE]", LBSCalcConstDef.ABN_TYPE_16);
			return false;
		}
	
		// The strategy key is plan id and event type joined by "|": plan "P1" and event "E2" give
		// "P1|E2". A missing event type concatenates as "null".
		Collection<StrategyEntity> strategyList = LoadCalcParam
				.getStrategyMap().get(
						plan.getPricingPlanId() + "|"
								+ dataPrepare.getParam("[EVENT_TYPE_ID]"));
		if (strategyList == null || strategyList.size() == 0) {
			dataPrepare.addParam("[ABN_TYPE]", LBSCalcConstDef.ABN_TYPE_21);
			logger.info("["
					+ dataPrepare.getBusiSessionId()
					+ "]"
					+ "no strategy found"
					);
			return false;
		}
		DataPrepareEntity lastDataPrepare = null;
		// Each strategy works on its own copy. Before any success, copies come from the input
		// record. After a strategy succeeds, the next copy is cloned from that result with the
		// per-strategy keys written here and by Section.calc removed, so all other params on it
		// carry forward.
		for (StrategyEntity strategyEntity : strategyList) {
			DataPrepareEntity copyDataPrepare = null;
			if (lastDataPrepare != null) {
				copyDataPrepare = lastDataPrepare.clone();
				copyDataPrepare.getMemStruct().remove("[PRICING_STRATEGY_ID]");
				copyDataPrepare.getMemStruct().remove("[PRICING_SECTION_ID]");
				copyDataPrepare.getMemStruct().remove("[ABN_TYPE]");
				copyDataPrepare.getMemStruct().remove("[ACCT_ITEM_TYPE_ID]");
				copyDataPrepare.getMemStruct().remove("[PRICING_TARIFF_ID]");
				copyDataPrepare.getMemStruct().remove("[PRICING_TARIFF_SEQ]");
				copyDataPrepare.getMemStruct().remove("[CALC_CHARGE]");
			} else {
				copyDataPrepare = dataPrepare.clone();
			}
			logger.info("["
					+ copyDataPrepare.getBusiSessionId()
					+ "]"
					+ LogUtil.format(copyDataPrepare.getMsgId(),
							copyDataPrepare.getServiceId(),
							copyDataPrepare.getBusiSessionId(), "STRATEGY",
							"--------------start deal PRICING_STRATEGY_ID["
									+ strategyEntity.getStrategyId() + "]"
									+ "--------------"));
			copyDataPrepare.addParam("[PRICING_STRATEGY_ID]",
					strategyEntity.getStrategyId());
			Collection<SectionEntity> sectionList = LoadCalcParam
					.getSectionMap().get(strategyEntity.getStrategyId());
			// This code is written to the input record, not the copy, so pricing() sees it if no
			// strategy succeeds.
			if (sectionList == null || sectionList.size() == 0) {
				dataPrepare.addParam("[ABN_TYPE]", LBSCalcConstDef.ABN_TYPE_22);
				logger.info("no section found ,continue to find next STRATEGY");
				continue;
			}
			// Sections are tried in order; the first one whose conditions hold and whose calc
			// succeeds is saved as normal and ends this strategy. Other failures move on to the
			// next section. ABN_TYPE_24 (an expression error) instead puts the copy on the
			// abnormal list and aborts the whole offer.
			for (SectionEntity sectionEntity : sectionList) {
				if (this.section
						.adpSection(sectionEntity, copyDataPrepare) == false) {
					// 资费公式计算失败时直接返回，否则继续寻找下一个section
					if (LBSCalcConstDef.ABN_TYPE_24
							.equals(copyDataPrepare
									.getParam("[ABN_TYPE]"))) {
						lastDataPrepare = copyDataPrepare;
						this.abnormalDataPreparelist.add(copyDataPrepare);
						sectionFlag = false;
						return sectionFlag;
					}
					continue;
				} else {
					sectionFlag = true;
					lastDataPrepare = copyDataPrepare;
					// 保存本条计费数据
					this.normalDataPreparelist.add(copyDataPrepare);
					break;
				}
			}
			logger.info("sectionFlag==" + sectionFlag + ",abntype=="
					+ dataPrepare.getParam("[ABN_TYPE]"));

			continue;
		}
		return sectionFlag;
	}

}
