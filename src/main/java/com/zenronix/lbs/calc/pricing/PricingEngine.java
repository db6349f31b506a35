/*
 * Finds the discount pricing rule instances that apply to one prepared record. When the record
 * names an [OFFER_ID], a single instance is built from the record's own parameters and the cached
 * offer definition, and the method returns at once. Otherwise each object type "1" to "4" is
 * mapped to a record parameter through LBSCalcConstDef.OBJECT_TYPE. The cached multimap is then
 * read under "type|id", keeping instances whose comma-separated TPSS service types include the
 * record's type. Matches from all types collect in one list, and an empty list, never null, means
 * nothing applied.
 */
package com.zenronix.lbs.calc.pricing;

import com.google.common.collect.ArrayListMultimap;
import com.zenronix.common.util.LBSException;
import com.zenronix.common.util.StringCommon;
import com.zenronix.lbs.calc.entity.DataPrepareEntity;
import com.zenronix.lbs.calc.entity.PricingRuleInstanceEntity;
import com.zenronix.lbs.calc.loadparam.LoadCalcParam;
import com.zenronix.lbs.calc.util.LBSCalcConstDef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class PricingEngine
{
    private static Logger logger = Logger.getLogger(PricingEngine.class);

    /**
     * 获取定价策略实例：指定了OFFER_ID时直接构造，否则按计费对象查找折扣策略
     * 
     * @param dataPrepare
     * @return 定价策略实例集合，缓存中的获取方式：objectType|objectId
     * @throws LBSException
     */
    public Collection<PricingRuleInstanceEntity> adaperPricingRuleInstance(DataPrepareEntity dataPrepare)
            throws LBSException
    {
        ArrayListMultimap<String, PricingRuleInstanceEntity> pricingRuleInstanceMap = LoadCalcParam
                .getPricingRuleInstanceMap();
        Collection<PricingRuleInstanceEntity> pricingRuleInstanceList = new ArrayList<PricingRuleInstanceEntity>();

        // An explicit offer skips the cache search and the TPSS service type check entirely.
        if (!StringCommon.isNull(dataPrepare.getParam("[OFFER_ID]")))
        {
            PricingRuleInstanceEntity pricingRuleInstance = new PricingRuleInstanceEntity();
            pricingRuleInstance.setObjectType(dataPrepare.getParam("[OBJECT_TYPE]"));
            pricingRuleInstance.setObjectId(dataPrepare.getParam("[OBJECT_ID]"));
            pricingRuleInstance.setPricingRuleId(dataPrepare.getParam("[OFFER_ID]"));
            pricingRuleInstance.setRuleInstanceId(dataPrepare.getParam("[RULE_INST_ID]"));
            // The plan id and the effective and expiry dates come from the same offer definition
            // entry, looked up by the same offer id.
            pricingRuleInstance.setPricingPlanId(LoadCalcParam.getOfferDefMap()
                    .get(dataPrepare.getParam("[OFFER_ID]")).getPricingPlanId());
            pricingRuleInstance.setEffDate(LoadCalcParam.getOfferDefMap()
                    .get(dataPrepare.getParam("[OFFER_ID]")).getEffDate());
            pricingRuleInstance.setExpDate(LoadCalcParam.getOfferDefMap()
                    .get(dataPrepare.getParam("[OFFER_ID]")).getExpDate());
            pricingRuleInstanceList.add(pricingRuleInstance);
            return pricingRuleInstanceList;
        }

        String tpss_service_type = dataPrepare.getParam("[TPSS_SERVICE_TYPE]");

        // A null or empty instance cache leaves the list empty, which OfferWork treats as no
        // discount.
        if (pricingRuleInstanceMap != null && pricingRuleInstanceMap.size() > 0)
        {
            String objType = "";
            String objId = "";
            // The loop does not stop after a hit, so one record can gather instances from several
            // object types.
            for (int i = 1; i < 5; i++)
            {
                objType = String.valueOf(i);
                objId = dataPrepare.getParam(LBSCalcConstDef.OBJECT_TYPE.get(objType));
                // 处理流水号对应的计费对象
                if (objId != null && !objId.equals(""))
                {
                    // Guava's ArrayListMultimap returns an empty list, not null, for a key with no
                    // entries.
                    List<PricingRuleInstanceEntity> pricingRuleInstanceListTemp = pricingRuleInstanceMap.get(objType
                            + "|" + objId);

                    if (pricingRuleInstanceListTemp != null && pricingRuleInstanceListTemp.size() > 0)
                    {
                        for (PricingRuleInstanceEntity curPlanInst : pricingRuleInstanceListTemp)
                        {
                            // 判断TPSS业务类型是否一致
                            String[] s = curPlanInst.getTpss_service_type().split(",");
                            for (String serviceType : s)
                            {
                                if (serviceType.equals(tpss_service_type))
                                {
                                    pricingRuleInstanceList.add(curPlanInst);
                                    break;
                                }
                            }
                        }
                    }

                    // 判断是否找到折扣营销
                    if (pricingRuleInstanceList != null && pricingRuleInstanceList.size() > 0)
                    {
                        logger.info("get discount pricing rule instance, objType=[" + objType + "],objId = [" + objId
                                + "] successed");
                    }
                    else
                    {
                        logger.info("get discount pricing rule instance, objType=[" + objType + "],objId = [" + objId
                                + "] failed");
                    }
                }
                else
                {
                    // A missing or empty parameter for this object type is skipped, and the next
                    // type is tried.
                    logger.info(" get objId by objType =[" + objType + "] failed");
                }
            }
        }
        return pricingRuleInstanceList;
    }
}
