/*
 * Caches event types and two event type rule trees in static collections loaded from named SQL
 * queries. loadEventTypeRuleTree loads the event types first, then turns the rows of each tree
 * query into a forest: createTree picks the rows whose parent id is "-1" as roots, and settleNode
 * recursively attaches children by parent id. refreshAll uses the same snapshot pattern as
 * LoadCalcParam. Mid copies are filled, the volatile freshFlag sends getters to them while the
 * reload runs, and afterwards they are emptied.
 */
package com.zenronix.lbs.calc.loadparam;

import com.zenronix.common.db.DBManager;
import com.zenronix.common.util.LBSException;
import com.zenronix.lbs.calc.entity.EventTypeEntity;
import com.zenronix.lbs.calc.entity.EventTypeRuleTreeEntity;
import com.zenronix.lbs.calc.util.LBSCalcConstDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LoadEventParam {
	private static Logger logger=Logger.getLogger(LoadEventParam.class);
	
	/*
     * 指标树
     */
    private static List<EventTypeRuleTreeEntity> eventTypeRuleTreeList0=new ArrayList();
    
    /**
     * Snapshot of the tree 0 roots, served only while freshFlag is REFRESH_ING and empty between
     * refreshes.
     */
    private static List<EventTypeRuleTreeEntity> eventTypeRuleTreeList0Mid=new ArrayList();

    /*
     * 指标树（结算专用）
     */
    private static List<EventTypeRuleTreeEntity> eventTypeRuleTreeList1=new ArrayList();
    
    private static List<EventTypeRuleTreeEntity> eventTypeRuleTreeList1Mid=new ArrayList();

    /**
     * Set true at the start of loadEventTypeRuleTree and reset to false by any failed query there
     * or in loadEventType; refreshAll reads it to decide whether to store the message id.
     */
    private static boolean hasInit=false;
    
    /**
     * Volatile because the getters read it without the lock; only REFRESH_ING sends them to the
     * Mid collections.
     */
    private static volatile String freshFlag=LBSCalcConstDef.REFRESH_NO;
    
    /**
     * refreshAll skips a message id equal to this one, so a first call with "0" does nothing.
     */
    private static String lastMsgId="0";
    
    /*
	 * 业务类型表对应的map，key=事件类型编码
	 */
	private static Map<String, EventTypeEntity> eventTypeMap=new HashMap();
	
	/*
	 * 业务类型表对应的map，key=事件类型编码
	 */
	private static Map<String, EventTypeEntity> eventTypeMapMid=new HashMap();
	
	
	/**
	 * 加载事件类型
	 */
	public synchronized static void loadEventType(){
		// If the query throws, the error is logged, the map keeps its rows because it is cleared
		// only after the query, and hasInit goes back to false. Duplicate ids keep the last row.
		logger.info("begin loadEventType");
		try{
			List<String[]> resultList = DBManager.getInstance().getListBySqlCodeNamedSql("PARAM_LOAD_EVENT_TYPE",new HashMap());
			if (eventTypeMap.size() > 0)
			{
				eventTypeMap.clear();
			}
			for (int i = 0; i < resultList.size(); i++)
			{
				String[] data = resultList.get(i);
				
				EventTypeEntity eventTypeEntity=new EventTypeEntity();
				eventTypeEntity.setEventTypeId(data[0]);
				eventTypeEntity.setEventTypeName(data[1]);
				eventTypeEntity.setEventType(data[2]);
				eventTypeMap.put(data[0], eventTypeEntity);
			}
			logger.info("end loadEventType,total: ["+eventTypeMap.size()+"] records");
		}catch(LBSException e){
			logger.error(e);
			hasInit = false;
		}
	}
	
	/**
	 * 加载计费规则树
	 */
	public synchronized static void  loadEventTypeRuleTree()
    {
        // Loads event types first, then both trees. Each tree query fails on its own and leaves
        // its list as it was. Any failed query leaves hasInit false, so the load runs again.
        if (hasInit)
        {
            return;
        }
        // Set before loading so that the nested loadEventType can reset it on failure without
        // being overwritten, and that failure still forces a retry.
        hasInit = true;
        loadEventType();
        logger.info("begin query calc event type rule tree");
        // Rows are gathered in a temporary list so the cached field is replaced by the built tree
        // rather than by the flat rows.
        ArrayList<EventTypeRuleTreeEntity> tmpRuleTreeList = new ArrayList();
        try{
        	List<String[]> resultList = DBManager.getInstance().getListBySqlCodeNamedSql("PARAM_LOAD_EVENT_TYPE_RULE_TREE_0",new HashMap());
        	if (eventTypeRuleTreeList0.size() > 0)
        	{
        		eventTypeRuleTreeList0.clear();
        	}
        	for (int i = 0; i < resultList.size(); i++){
        		String[] data = resultList.get(i);
        		EventTypeRuleTreeEntity eventTypeRuleTree=new EventTypeRuleTreeEntity();
        		eventTypeRuleTree.setEventTypeRuleTreeId(data[0]);
        		eventTypeRuleTree.setEventTypeRuleTreeName(data[1]);
        		eventTypeRuleTree.setEventTypeId(data[2]);
        		eventTypeRuleTree.setComtype(data[3]);
        		eventTypeRuleTree.setLeftFormula(data[4]);
        		eventTypeRuleTree.setOpt(data[5]);
        		eventTypeRuleTree.setRightFormula(data[6]);
        		eventTypeRuleTree.setUpEventTypeRuleTreeId(data[7]);
        		eventTypeRuleTree.setPriority(data[8]);
        		eventTypeRuleTree.setIsLeaf(data[9]);

        		tmpRuleTreeList.add(eventTypeRuleTree);
        	}
        	// The field now points at a new list holding roots only, so the logged total counts
        	// roots, not rows.
        	eventTypeRuleTreeList0 = createTree(tmpRuleTreeList);
        	logger.info("end query calc event type rule tree,total: [" + eventTypeRuleTreeList0.size()+ "] records");
        }catch(LBSException e){
        	logger.error(e);
        	hasInit = false;
        }
        
        ArrayList<EventTypeRuleTreeEntity> tmpRuleTreeList2 = new ArrayList();
        try{
        	List<String[]> resultList = DBManager.getInstance().getListBySqlCodeNamedSql("PARAM_LOAD_EVENT_TYPE_RULE_TREE_1",new HashMap());
        	if (eventTypeRuleTreeList1.size() > 0)
        	{
        		eventTypeRuleTreeList1.clear();
        	}
        	for (int i = 0; i < resultList.size(); i++){
        		String[] data = resultList.get(i);
        		EventTypeRuleTreeEntity eventTypeRuleTree=new EventTypeRuleTreeEntity();
        		eventTypeRuleTree.setEventTypeRuleTreeId(data[0]);
        		eventTypeRuleTree.setEventTypeRuleTreeName(data[1]);
        		eventTypeRuleTree.setEventTypeId(data[2]);
        		eventTypeRuleTree.setComtype(data[3]);
        		eventTypeRuleTree.setLeftFormula(data[4]);
        		eventTypeRuleTree.setOpt(data[5]);
        		eventTypeRuleTree.setRightFormula(data[6]);
        		eventTypeRuleTree.setUpEventTypeRuleTreeId(data[7]);
        		eventTypeRuleTree.setPriority(data[8]);
        		eventTypeRuleTree.setIsLeaf(data[9]);
        
        		tmpRuleTreeList2.add(eventTypeRuleTree);
        	}
        	eventTypeRuleTreeList1 = createTree(tmpRuleTreeList2);
        	logger.info("end query settle event type rule tree,total: [" + eventTypeRuleTreeList1.size()+ "] records");
        }catch(LBSException e){
        	logger.error(e);
        	hasInit = false;
        }
    }
	
	
	
	/**
	 * Example: rows A with parent "-1", B with parent A and C with parent B give roots [A], with
	 * children A to [B], B to [C] and C to an empty list. Rows not reachable from a "-1" root are
	 * left out of the result.
	 */
	private static ArrayList<EventTypeRuleTreeEntity> createTree(ArrayList<EventTypeRuleTreeEntity> allNodes)
    {

        ArrayList<EventTypeRuleTreeEntity> roots=new ArrayList();
        for(EventTypeRuleTreeEntity node:allNodes){
        	 if("-1".equals(node.getUpEventTypeRuleTreeId())){
        		 roots.add(node);
        	 }
        }
        if (allNodes != null)
        {
            settleNode(roots, allNodes);
        }
        return roots;
    }

    /**
     * Each node's children are found by scanning all of allNodes, so a level costs its size times
     * allNodes. Recursion ends at an empty children list, since the loop has nothing to visit. If
     * every row is a root, the first level already matches allNodes in size and setChildren is
     * never called.
     */
    private static void settleNode( ArrayList<EventTypeRuleTreeEntity> levelNodes,ArrayList<EventTypeRuleTreeEntity> allNodes)
    {

        if (levelNodes.size() < allNodes.size())
        {
            int num = allNodes.size();
            for (EventTypeRuleTreeEntity bean : levelNodes){
                ArrayList<EventTypeRuleTreeEntity> children = new ArrayList();
                for (int i = 0; i < num; i++)
                {
                    if (bean.getEventTypeRuleTreeId().equals(allNodes.get(i).getUpEventTypeRuleTreeId()))
                    {
                        children.add(allNodes.get(i));
                    }
                }
                bean.setChildren(children);
                settleNode(children, allNodes);
            }
        }else{
        	return;
        }
    }
    
    /**
     * A serviceClass of "0" selects tree 0; any other value, null included, selects tree 1.
     */
    public static List<EventTypeRuleTreeEntity> getEventTypeRuleTreeList(String serviceClass){
    	if("0".equals(serviceClass)){
    		 if(freshFlag.equals(LBSCalcConstDef.REFRESH_ING)){
    	            return eventTypeRuleTreeList0Mid;
    		 }
    		return eventTypeRuleTreeList0;
    	}
    	if(freshFlag.equals(LBSCalcConstDef.REFRESH_ING)){
            return eventTypeRuleTreeList1Mid;
    	}
    	return eventTypeRuleTreeList1;
    }
    
    public static Map<String, EventTypeEntity> getEventTypeMap(){
        if(freshFlag.equals(LBSCalcConstDef.REFRESH_ING)){
            return eventTypeMapMid;
        }
    	return eventTypeMap;
    }
    
    /**
     * Here copy() runs before freshFlag becomes "2", so readers are switched to snapshots that are
     * already filled, and back to the live data before the snapshots are emptied. The tree reload
     * also reloads the event types. A failed reload does not store the message id, so the same
     * message retries it.
     */
    public synchronized static void refreshAll(String curMsgId){
    	if(!lastMsgId.equals(curMsgId)){
    		freshFlag=LBSCalcConstDef.REFRESH_COPY;
    		copy();
    		freshFlag = LBSCalcConstDef.REFRESH_ING;
        	hasInit=false;
        	// This runs a full reload only because hasInit was reset just above; it needs the
        	// class lock that this method already holds.
        	loadEventTypeRuleTree();
        	freshFlag=LBSCalcConstDef.REFRESH_NO;
        	clear();
        	if(hasInit){
        		lastMsgId=curMsgId;
        	}
    	}
    }
    
    /**
     * Copies root references and map entries only; the old tree nodes stay reachable from the
     * snapshot while the reload builds new ones.
     */
    private static void copy(){
    	eventTypeRuleTreeList0Mid.addAll(eventTypeRuleTreeList0);
    	eventTypeRuleTreeList1Mid.addAll(eventTypeRuleTreeList1);
    	eventTypeMapMid.putAll(eventTypeMap);
    }

    private static void clear(){
    	eventTypeRuleTreeList0Mid.clear();
    	eventTypeRuleTreeList1Mid.clear();
    	eventTypeMapMid.clear();
    }
}
