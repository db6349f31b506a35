/*
 * Caches pricing parameters in static maps filled from named SQL queries: offer plans, offer
 * definitions (also indexed by base channel), strategies, sections, section conditions, tariffs
 * and rule instances. load() runs six loaders in a fixed order under the class lock. Each loader
 * turns String[] rows into entities keyed by one column or by two joined with "|". refreshAll,
 * driven by a message id, snapshots every live map into its Mid twin, flips the volatile freshFlag
 * so the getters serve the snapshots, reloads through load(), then flips back and empties the
 * snapshots. Readers never take the lock; each getter call only consults freshFlag.
 */
package com.zenronix.lbs.calc.loadparam;

import com.google.common.collect.ArrayListMultimap;
import com.zenronix.common.db.DBManager;
import com.zenronix.common.util.LBSException;
import com.zenronix.common.util.StringCommon;
import com.zenronix.lbs.calc.entity.OfferEntity;
import com.zenronix.lbs.calc.entity.PricingPlanEntity;
import com.zenronix.lbs.calc.entity.PricingRuleInstanceEntity;
import com.zenronix.lbs.calc.entity.SectionConditionEntity;
import com.zenronix.lbs.calc.entity.SectionEntity;
import com.zenronix.lbs.calc.entity.StrategyEntity;
import com.zenronix.lbs.calc.entity.TariffEntity;
import com.zenronix.lbs.calc.util.LBSCalcConstDef;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Static cache of pricing parameters, each filled from a named SQL query. Readers use the getters;
 * while refreshAll reloads, all getters return the "Mid" snapshot copies instead of the maps
 * being cleared and refilled.
 */
public class LoadCalcParam{
    private static Logger logger=Logger.getLogger(LoadCalcParam.class);
    /**
     * Set true only after every loader in load() has succeeded; refreshAll clears it before
     * reloading and reads it afterwards to decide whether the reload counts as done.
     */
    private static boolean hasInit=false;
    private static boolean hasInitServiceSql=false;
    /**
     * Volatile because the getters read it without the class lock while refreshAll changes it
     * under the lock. Only REFRESH_ING sends getters to the Mid maps; REFRESH_NO and REFRESH_COPY
     * both leave them on the live maps.
     */
    private static volatile String freshFlag=LBSCalcConstDef.REFRESH_NO;
    /**
     * refreshAll ignores a message id equal to this one, so a first call with "0" does nothing. It
     * is stored only after a reload that succeeded.
     */
    private static String lastMsgId="0";
    /*
     * pricingruleinstance表对应的map，key=objecttype（参与对象类型）|objectid（参与对象ID）
     */
    private static ArrayListMultimap<String, PricingRuleInstanceEntity> pricingRuleInstanceMap=ArrayListMultimap.create();
    
    /**
     * Snapshot twin of pricingRuleInstanceMap: empty between refreshes, filled by copy() and
     * served by the getter only while freshFlag is REFRESH_ING.
     */
    private static ArrayListMultimap<String, PricingRuleInstanceEntity> pricingRuleInstanceMapMid=ArrayListMultimap.create();

    /*
     * offer定义表对应的map，key=offerid
     */
    private static Map<String, OfferEntity> offerDefMap=new HashMap();
    
    /**
     * Like every Mid map, this holds the same entity objects as the live map, because putAll
     * copies references; the loaders build new entities, so the snapshot keeps the old values
     * while the live map is refilled.
     */
    private static Map<String, OfferEntity> offerDefMapMid=new HashMap();
    

	/*
     * offer定义表对应的map，key=base_rw_channel
     */
    private static Map<String, OfferEntity> baseRwChannelOfferMap=new HashMap();
    
    private static Map<String, OfferEntity> baseRwChannelOfferMapMid=new HashMap();
    
    /*
     * PRICINGPLAN主表对应的map，key=PRICINGPLANID
     */
    private static Map<String, PricingPlanEntity> offerPlanMap=new HashMap();
    
    private static Map<String, PricingPlanEntity> offerPlanMapMid=new HashMap();

    /*
     * 跟event_type挂钩的策略表对应的map，key=PRICING_RULE_ID|EVENT_TYPE_ID
     */
    private static ArrayListMultimap<String, StrategyEntity> strategyMap=ArrayListMultimap.create();
    
    private static ArrayListMultimap<String, StrategyEntity> strategyMapMid=ArrayListMultimap.create();

    /*
     * 累积计划对应的map，key=pricing_strategyid
     */
    private static ArrayListMultimap<String, SectionEntity> sectionMap=ArrayListMultimap.create();
    
    private static ArrayListMultimap<String, SectionEntity> sectionMapMid=ArrayListMultimap.create();

	/*
     * 全部累积计划对应的map，key=pricing_sectionid
     */
    private static HashMap<String, SectionEntity> sectionALLMap=new HashMap();
    
    private static HashMap<String, SectionEntity> sectionALLMapMid=new HashMap();
    /*
     *累积计划条件对应的map，key=CONDITION_ID
     */
    private static ArrayListMultimap<String, SectionConditionEntity> sectionConditionMap=ArrayListMultimap.create();

	private static ArrayListMultimap<String, SectionConditionEntity> sectionConditionMapMid=ArrayListMultimap.create();
    /*
     * 费率计划对应的map，key=TARIFF_ID
     */
    private static ArrayListMultimap<String, TariffEntity> tariffMap=ArrayListMultimap.create();
    
    private static ArrayListMultimap<String, TariffEntity> tariffMapMid=ArrayListMultimap.create();

    
    
    /**
     * An LBSException in any step skips the remaining loaders. Each map keeps what it held, and
     * hasInit stays false, so the next load() or refreshAll runs them again.
     */
    public synchronized static void load(){
        // After a successful load, later calls return here without running any query.
        if (hasInit){
            return ;
        }
        // The loaders do not depend on each other; the order only decides which maps are already
        // refreshed when a later one fails. Only LBSException is caught, so any other exception,
        // such as an index error from a row with too few columns, leaves load() with hasInit still
        // false.
        try{
            loadOfferPlan();
            loadStrategy();
            loadSection();
            loadSectionCondition();
            loadTariff();
            loadPricingRule();
            hasInit = true;
        }catch (LBSException e){
            e.printStackTrace();
        }
    }
    /**
     * 参数加载
     * @throws LBSException 
     */
    private static void loadOfferPlan() throws LBSException
    {  
        // Cleared after the query and before filling, so rows gone from the database do not stay
        // in the cache and a failed query keeps the old rows. Each data[i] index must match the
        // column order of the named query.
        List<String[]> resultList = DBManager.getInstance().getListBySqlCodeNamedSql("PARAM_LOAD_OFFERPLAN",new HashMap());
        if(offerPlanMap.size()>0){
            offerPlanMap.clear();
        }
        for (int i = 0; i < resultList.size(); i++){
            String[] data = resultList.get(i);
            PricingPlanEntity plan = new PricingPlanEntity();
            plan.setPricingPlanId(data[0]);
            plan.setPricingType(data[1]);
            plan.setPricingPlanState(data[2]);
            // A repeated plan id overwrites the earlier entry, so the last row the query returns
            // wins.
            offerPlanMap.put(data[0],plan);
        }
        logger.info("Load offer pricing plan "+offerPlanMap.size()+" records");
        // Both offer maps are cleared only after this second query returns, so if it throws,
        // offerPlanMap is already refreshed while the two offer maps keep their old rows.
        List<String[]> resultList2 = DBManager.getInstance().getListBySqlCodeNamedSql("PARAM_LOAD_OFFER_DEF",new HashMap());
        if(offerDefMap.size()>0){
            offerDefMap.clear();
        }
        if(baseRwChannelOfferMap.size()>0){
        	baseRwChannelOfferMap.clear();
        }
        for (int i = 0; i < resultList2.size(); i++){
            String[] data = resultList2.get(i);
            OfferEntity plan = new OfferEntity();
            plan.setOfferId(data[0]);
            plan.setOfferCode(data[1]);
            plan.setOfferName(data[2]);
            plan.setEffDate(data[3]);
            plan.setExpDate(data[4]);
            plan.setPricingPlanId(data[5]);
            plan.setBase_rw_channel(data[6]);
            plan.setTpss_service_type(data[7]);
            offerDefMap.put(plan.getOfferId(),plan);
            // Offers whose base channel StringCommon.isNull treats as null go only into
            // offerDefMap; when two offers share a channel, baseRwChannelOfferMap keeps the later
            // row.
            if(!StringCommon.isNull(plan.getBase_rw_channel())){
            	baseRwChannelOfferMap.put(plan.getBase_rw_channel(), plan);
            }
        }
        logger.info("Load offer def "+offerDefMap.size()+" records");
        logger.info("Load base offer def "+baseRwChannelOfferMap.size()+" records");
    }
    
    private static void loadStrategy() throws LBSException
    {
        List<String[]> resultList = DBManager.getInstance().getListBySqlCodeNamedSql("PARAM_LOAD_STRATEGY",new HashMap());
        if(strategyMap.size()>0){
            strategyMap.clear();
        }
        for (int i = 0; i < resultList.size(); i++){
            String[] data = resultList.get(i);
            StrategyEntity strategy = new StrategyEntity();
            strategy.setPricingRuleId(data[0]);
            strategy.setStrategyId(data[1]);
            strategy.setEventTypeId(data[2]);
            strategy.setEffDate(data[3]);
            strategy.setExpDate(data[4]);
            // The multimap keeps every row under its key in query order, so several strategies can
            // share one rule and event type; for example, rule "R1" with event "E2" is stored
            // under "R1|E2".
            strategyMap.put(data[0] + "|" + data[2], strategy);
        }
        // size() of a multimap counts entries, so this logs rows, not distinct keys.
        logger.info("Load Strategy "+strategyMap.size()+" records");
    }

    private static void loadSection() throws LBSException
    {
        logger.info("begin load section");
        List<String[]> resultList = DBManager.getInstance().getListBySqlCodeNamedSql("PARAM_LOAD_SECTION",new HashMap());
        // sectionMap and sectionALLMap hold the same entity objects under different keys and are
        // cleared together, so they stay in step.
        if(sectionMap.size()>0){
            sectionMap.clear();
        }
        if(sectionALLMap.size()>0){
            sectionALLMap.clear();
        }
        for (int i = 0; i < resultList.size(); i++){
            String[] data = resultList.get(i);

            SectionEntity section = new SectionEntity();
            section.setPricingSectionId(data[0]);
            section.setPricingType(data[1]);
            section.setPricingStrategyId(data[2]);
            section.setPricingRefObjectCode(data[3]);
            section.setMeasureDomain(data[4]);
            section.setConditionId(data[5]);
            section.setRatableResourceId(data[6]);
            section.setCalcPriority(data[7]);
            section.setAcctItemTypeId(data[8]);
            section.setStartRefValueId(data[9]);
            section.setEndRefValueId(data[10]);
            section.setTariffId(data[11]);
            section.setRATABLE_RESOURCE_NAME(data[12]);
            section.setOWNER_REF_CODE(data[13]);
            section.setRATABLE_RESOURCE_TYPE(data[14]);
            section.setLIFE_TYPE(data[15]);
            section.setSTART_VALUE(data[16]);
            section.setEND_VALUE(data[17]);
            // sectionMap groups every section of one strategy id (column 2), while sectionALLMap
            // keeps one section per section id, the last row for a repeated id.
            sectionMap.put(data[2], section);
            sectionALLMap.put(data[0], section);
        }
        logger.info("end load section,total:["+sectionMap.size()+"] records");
    }

    private static void loadSectionCondition() throws LBSException
    {
        logger.info("begin load section condition");
        List<String[]> resultList = DBManager.getInstance().getListBySqlCodeNamedSql("PARAM_LOAD_SECTION_CONDITION",new HashMap());
        if(sectionConditionMap.size()>0){
            sectionConditionMap.clear();
        }
        for (int i = 0; i < resultList.size(); i++)
        {
            String[] data = resultList.get(i);

            SectionConditionEntity cond = new SectionConditionEntity();
            cond.setLeftFormula(data[0]);
            cond.setComOperators(data[1]);
            cond.setRightFormula(data[2]);
            cond.setGroupId(data[3]);
            cond.setGroupSeq(data[4]);
            cond.setConditionId(data[5]);
            // The key is column 5, the condition id, although it is read last; all rows of one
            // condition are kept in query order, each with its group id and sequence.
            sectionConditionMap.put(data[5], cond);
        }
        logger.info("end load section condition, total["+sectionConditionMap.size()+"] records");
    }

    private static void loadTariff()throws LBSException{
        logger.info("begin load tariff");
        List<String[]> resultList = DBManager.getInstance().getListBySqlCodeNamedSql("PARAM_LOAD_TARIFF",new HashMap());
        if(tariffMap.size()>0){
            tariffMap.clear();
        }
        for (int i = 0; i < resultList.size(); i++){
            String[] data = resultList.get(i);
            
            TariffEntity tariff = new TariffEntity();
            tariff.setTariffId(data[0]);
            tariff.setTariffSeq(data[1]);
            tariff.setStartRefValue(data[2]);
            tariff.setEndRefValue(data[3]);
            tariff.setRateUnit(data[4]);
            tariff.setScaledRateValueId(data[5]);
            tariff.setTailMode(data[6]);
            tariff.setTariffType(data[7]);
            // Several tariff rows may share a tariff id, each with its own sequence and reference
            // value range; all of them are kept in query order.
            tariffMap.put(data[0], tariff);
        }
        logger.info("end load tariff , total["+tariffMap.size()+"] records");
    }

    private static void loadPricingRule() throws LBSException
    {
        logger.info("begin load pricingruleinst");
        List<String[]> resultList = DBManager.getInstance().getListBySqlCodeNamedSql("PARAM_LOAD_OFFER",new HashMap());
        if(pricingRuleInstanceMap.size()>0){
            pricingRuleInstanceMap.clear();
        }
        for (int i = 0; i < resultList.size(); i++){
            String[] data = resultList.get(i);
            PricingRuleInstanceEntity pricingRuleInstance=new PricingRuleInstanceEntity();
            pricingRuleInstance.setObjectType(data[0]);
            pricingRuleInstance.setObjectId(data[1]);
            pricingRuleInstance.setPricingRuleId(data[2]);
            pricingRuleInstance.setRuleInstanceId(data[3]);
            pricingRuleInstance.setPricingPlanId(data[4]);
            pricingRuleInstance.setEffDate(data[5]);
            pricingRuleInstance.setExpDate(data[6]);
            pricingRuleInstance.setTpss_service_type(data[7]);
            // The key joins object type and id: for type "1" and id "100" it is "1|100", and every
            // rule instance for that pair is kept under it.
            pricingRuleInstanceMap.put(data[0] + "|" + data[1], pricingRuleInstance);
        }
        logger.info("end load pricingruleinst, total:["+pricingRuleInstanceMap.size()+"] records");
    }
    
    
    public static Map<String, PricingPlanEntity> getOfferPlanMap() {
    	 // The flag is checked on every call, so a reader sees the snapshot only while a reload
    	 // runs. The returned map is the cache itself, not a copy, and a reference kept across a
    	 // refresh sees the loader clear and refill it.
    	 if(freshFlag.equals(LBSCalcConstDef.REFRESH_ING)){
    		 return offerPlanMapMid;
         }
        return offerPlanMap;
    }
    
    public static Map<String, OfferEntity> getOfferDefMap() {
    	if(freshFlag.equals(LBSCalcConstDef.REFRESH_ING)){
    		return offerDefMapMid;
    	}
    	return offerDefMap;
    }
	
	public static Map<String, OfferEntity> getBaseRwChannelOfferMap() {
    	if(freshFlag.equals(LBSCalcConstDef.REFRESH_ING)){
    		return baseRwChannelOfferMapMid;
    	}
    	return baseRwChannelOfferMap;
    }
    
    /**
     * Replaces only the live map reference; the Mid snapshot is unaffected, and the next load or
     * refresh clears and refills whatever map was set here.
     */
    public static void setOfferPlanMap(Map<String, PricingPlanEntity> offerPlanMap) {
        LoadCalcParam.offerPlanMap = offerPlanMap;
    }

    public static void setOfferDefMap(Map<String, OfferEntity> offerDefMap) {
        LoadCalcParam.offerDefMap = offerDefMap;
    }
    
    public static ArrayListMultimap<String, StrategyEntity> getStrategyMap() {
        if(freshFlag.equals(LBSCalcConstDef.REFRESH_ING)){
            return strategyMapMid;
        }
        return strategyMap;
    }
    
    public static void setStrategyMap(ArrayListMultimap<String, StrategyEntity> strategyMap) {
        LoadCalcParam.strategyMap = strategyMap;
    }

    public static ArrayListMultimap<String, SectionEntity> getSectionMap() {
        if(freshFlag.equals(LBSCalcConstDef.REFRESH_ING)){
            return sectionMapMid;
        }
        return sectionMap;
    }
    
    /**
     * Returns the one-entity-per-section-id view, unlike getSectionMap, which groups sections by
     * strategy id.
     */
    public static Map<String , SectionEntity> getSectionALLMap() {
        if(freshFlag.equals(LBSCalcConstDef.REFRESH_ING)){
            return sectionALLMapMid;
        }
        return sectionALLMap;
    }
    
    public static void setSectionMap(ArrayListMultimap<String, SectionEntity> sectionMap) {
        LoadCalcParam.sectionMap = sectionMap;
    }
    
    public static ArrayListMultimap<String, SectionConditionEntity> getSectionConditionMap() {
        if(freshFlag.equals(LBSCalcConstDef.REFRESH_ING)){
            return sectionConditionMapMid;
        }
        return sectionConditionMap;
    }

    public static void setSectionConditionMap(ArrayListMultimap<String, SectionConditionEntity> sectionConditionMap) {
        LoadCalcParam.sectionConditionMap = sectionConditionMap;
    }
    
    public static ArrayListMultimap<String, TariffEntity> getTariffMap() {
        if(freshFlag.equals(LBSCalcConstDef.REFRESH_ING)){
            return tariffMapMid;
        }
        return tariffMap;
    }
    
    public static void setTariffMap(ArrayListMultimap<String, TariffEntity> tariffMap) {
        LoadCalcParam.tariffMap = tariffMap;
    }
    
    /**
     * @return Returns the pricingRuleInstanceMap.
     * @throws LBSException 
     */
    public static ArrayListMultimap<String, PricingRuleInstanceEntity> getPricingRuleInstanceMap() throws LBSException{
        if(freshFlag.equals(LBSCalcConstDef.REFRESH_ING)){
            return pricingRuleInstanceMapMid;
        }
        return pricingRuleInstanceMap;
    }

    public static void setPricingRuleInstanceMap(ArrayListMultimap<String, PricingRuleInstanceEntity> ruleInstanceMap) throws Exception
    {
        pricingRuleInstanceMap = ruleInstanceMap;
    }
    
    /**
     * Only one refresh or load runs at a time. copy() snapshots the current data into the Mid
     * maps before the getters switch to them, hasInit is reset so load() really reloads, and the
     * snapshots are dropped once the getters serve the live maps again. lastMsgId is stored last
     * and only when the reload succeeded, so the same message does not trigger a second reload
     * but retries a failed one.
     */
    public synchronized static void refreshAll(String curMsgId){
    	// Example: with lastMsgId "0", refreshAll("17") reloads and on success stores "17"; a
    	// second refreshAll("17") then does nothing, while refreshAll("18") reloads again.
    	if(!lastMsgId.equals(curMsgId)){
    		// While the flag is REFRESH_COPY, the getters still return the live maps, because the
    		// snapshots are only being filled at this point.
    		freshFlag=LBSCalcConstDef.REFRESH_COPY;
            copy();
            freshFlag = LBSCalcConstDef.REFRESH_ING;
            hasInit=false;
            // load() needs the same class lock, which this synchronized method already holds; Java
            // locks are reentrant, so the call goes ahead.
            load();
            freshFlag=LBSCalcConstDef.REFRESH_NO;
            clear();
            if(hasInit){
                lastMsgId=curMsgId;
            }
    	}
    }
    
    /**
     * The Mid maps are empty on entry whenever the previous refresh reached clear(); otherwise
     * putAll would merge into leftover entries rather than replace them.
     */
    private static void copy(){
    	offerPlanMapMid.putAll(offerPlanMap);
    	offerDefMapMid.putAll(offerDefMap);
    	baseRwChannelOfferMapMid.putAll(baseRwChannelOfferMap);
    	strategyMapMid.putAll(strategyMap);
    	sectionMapMid.putAll(sectionMap);
    	sectionALLMapMid.putAll(sectionALLMap);
    	sectionConditionMapMid.putAll(sectionConditionMap);
    	tariffMapMid.putAll(tariffMap);
    	pricingRuleInstanceMapMid.putAll(pricingRuleInstanceMap);
    	
    }

    /**
     * Keeping the Mid maps empty between refreshes lets the next copy() start from nothing and
     * frees the old entities.
     */
    private static void clear(){
	    	offerPlanMapMid.clear();
	    	offerDefMapMid.clear();
	    	baseRwChannelOfferMapMid.clear();
	    	strategyMapMid.clear();
	    	sectionMapMid.clear();
	    	sectionALLMapMid.clear();
	    	sectionConditionMapMid.clear();
	    	tariffMapMid.clear();
	    	pricingRuleInstanceMapMid.clear();
    }
}
