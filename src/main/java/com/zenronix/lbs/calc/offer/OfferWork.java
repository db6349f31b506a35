/*
 * Collects the pricing rule instances for one prepared record, grouped in a map under
 * DISCOUNT_OFFER and BASIC_OFFER. Discount instances come from PricingEngine. When the record's
 * service definition has need_base_offer "1", the channel's configured base offer is wrapped as an
 * extra instance, but only if no discount instance already carries that offer id. The lookups read
 * static parameter caches keyed by the record's [SERVICE_ID] and [RW_CHANNEL_ID], so those caches
 * must be filled before any call. When neither key is set, the method returns null instead of an
 * empty map.
 */
package com.zenronix.lbs.calc.offer;

import com.zenronix.common.util.LBSException;
import com.zenronix.lbs.calc.entity.DataPrepareEntity;
import com.zenronix.lbs.calc.entity.OfferEntity;
import com.zenronix.lbs.calc.entity.PricingRuleInstanceEntity;
import com.zenronix.lbs.calc.loadparam.LoadCalcParam;
import com.zenronix.lbs.calc.loadparam.LoadFmtParam;
import com.zenronix.lbs.calc.pricing.PricingEngine;
import com.zenronix.lbs.calc.util.LBSCalcConstDef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class OfferWork
{
    private static Logger logger = Logger.getLogger(OfferWork.class);

    /**
     * 营销方案适配器
     * 
     * @param dataPrepare
     * @return
     */
    public Map<String, Collection<PricingRuleInstanceEntity>> offerAdp(DataPrepareEntity dataPrepare) throws LBSException
    {
        // 获取折扣营销实例
        PricingEngine eng = new PricingEngine();
        // The shown engine returns an empty collection, not null, when nothing matches; an empty
        // one is not put as DISCOUNT_OFFER.
        Collection<PricingRuleInstanceEntity> ruleInst = eng.adaperPricingRuleInstance(dataPrepare);
        // 结果集用MAP封装
        Map<String, Collection<PricingRuleInstanceEntity>> result = new HashMap<String, Collection<PricingRuleInstanceEntity>>();
        if (null != ruleInst && ruleInst.size() > 0)
        {
            result.put(LBSCalcConstDef.DISCOUNT_OFFER, ruleInst);
        }

        // 封装业务必选包
        String need_base_offer = LoadFmtParam.getServiceDefineMap()
                .get(dataPrepare.getParam("[SERVICE_ID]")).getNeed_base_offer();
        // Only the exact string "1" turns on the base offer, and the constant-first equals also
        // copes with a null setting; any other value leaves just the discount part.
        if ("1".equals(need_base_offer))
        {
            // 根据渠道编号获取业务必选包配置
            OfferEntity ofr = LoadCalcParam.getBaseRwChannelOfferMap().get(
                    dataPrepare.getParam("[RW_CHANNEL_ID]"));
            // With no base offer configured for the channel, the result holds at most the discount
            // instances.
            if (ofr != null)
            {
                Collection<PricingRuleInstanceEntity> ruleInstBasic_OFFER = new ArrayList<PricingRuleInstanceEntity>();
                // OBJECT_TYPE=4的营销，参数是RW_CHANNEL_ID
                PricingRuleInstanceEntity ent = new PricingRuleInstanceEntity();
                ent.setObjectId(dataPrepare.getParam("[RW_CHANNEL_ID]"));
                ent.setObjectType("4");
                ent.setPricingPlanId(ofr.getPricingPlanId());
                // The offer id is stored as the pricing rule id, and that is the field the
                // duplicate check below compares with discount instances.
                ent.setPricingRuleId(ofr.getOfferId());
                ent.setTpss_service_type(ofr.getTpss_service_type());
                ent.setEffDate(ofr.getEffDate());
                ent.setExpDate(ofr.getExpDate());
                // 如果有折扣营销，且不存在必选包，将必选包加入到营销实例中去
                if (ruleInst != null && ruleInst.size() > 0 )
                {
                    boolean hasContainOffer = false;
                    for (PricingRuleInstanceEntity curRule : ruleInst)
                    {
                        // Example: discount rule ids [A, B] and base offer B give a match, so
                        // BASIC_OFFER is not put; with base offer C the loop finds nothing and C
                        // is added.
                        if (curRule.getPricingRuleId().equals(ofr.getOfferId()))
                        {
                            hasContainOffer = true;
                            break;
                        }
                    }
                    if (!hasContainOffer)
                    {
                        ruleInstBasic_OFFER.add(ent);
                        logger.info("BASIC_OFFER:" + ent.getPricingRuleId());
                        result.put(LBSCalcConstDef.BASIC_OFFER, ruleInstBasic_OFFER);
                    }
                }
                // 如果没有折扣营销，则返回必选包
                else
                {
                    ruleInstBasic_OFFER.add(ent);
                    logger.info("BASIC_OFFER:" + ent.getPricingRuleId());
                    result.put(LBSCalcConstDef.BASIC_OFFER, ruleInstBasic_OFFER);
                }
            }
        }
        // Example: no discount match and need_base_offer "0" leave both keys unset, so the method
        // returns null.
        if (null == result.get(LBSCalcConstDef.DISCOUNT_OFFER) && null == result.get(LBSCalcConstDef.BASIC_OFFER))
        {
            // PricingBolt treats this null like a map without either key and marks the record as
            // abnormal type 20.
            return null;
        }
        return result;
    }
}
