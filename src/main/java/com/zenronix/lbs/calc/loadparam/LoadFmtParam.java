/*
 * Keeps service definitions, per-service column structures and the bracketed tokens found in each
 * service's success and error notice templates in static maps, loaded from three named queries.
 * loadServiceParam fills the maps once, and refreshAll reloads them for a new message id. During a
 * reload the maps are first copied into the Mid maps, and the getters are pointed at that copy
 * while the live maps are cleared and refilled. Loading and refreshing are synchronized on the
 * class. The getters are not synchronized and pick a map by reading the volatile freshFlag.
 */
package com.zenronix.lbs.calc.loadparam;

import com.google.common.collect.ArrayListMultimap;
import com.zenronix.common.db.DBManager;
import com.zenronix.common.util.StringCommon;
import com.zenronix.lbs.calc.entity.ServiceDefineEntity;
import com.zenronix.lbs.calc.entity.ServiceStructEntity;
import com.zenronix.lbs.calc.util.LBSCalcConstDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class LoadFmtParam {
	
	
	private static Logger logger = Logger.getLogger(LoadFmtParam.class);
	
	/**
	 * True once a load has started. Each loader resets it to false on a caught failure, which is
	 * how refreshAll tells whether the reload worked.
	 */
	private static boolean hasInit = false; 
	/**
	 * Volatile so that unsynchronized getter calls on other threads see each switch made by
	 * refreshAll. Only REFRESH_ING sends the getters to the Mid maps.
	 */
	private static volatile String freshFlag = LBSCalcConstDef.REFRESH_NO;
	private static String lastMsgId = "0";
	
	/**
	 * Matches one bracketed token, brackets included, with at least one character between the
	 * brackets. For the text {"a":"[A]","b":"[B]"} it finds "[A]" then "[B]"; "[]" is not matched.
	 */
	private static Pattern refObjPattern = Pattern.compile("(\\[[^\\]]+\\])");
			
	private static Map<String, List<ServiceStructEntity>> serviceStructMap = new HashMap<String, List<ServiceStructEntity>>();
	private static Map<String, ServiceDefineEntity> serviceDefineMap = new HashMap<String, ServiceDefineEntity>();
	/**
	 * Maps a service id to every token found in that service's success template, in order of
	 * appearance. A token repeated in one template is kept once per occurrence.
	 */
	private static ArrayListMultimap<String, String> successNoticeMap = ArrayListMultimap.create();
	private static ArrayListMultimap<String, String> errorNoticeMap = ArrayListMultimap.create();
	   
	
	/**
	 * The Mid maps hold the snapshot served during a refresh and are empty outside refreshAll,
	 * since clear() runs at the end of each refresh.
	 */
	private static ArrayListMultimap<String, String> successNoticeMapMid = ArrayListMultimap.create();
	private static ArrayListMultimap<String, String> errorNoticeMapMid = ArrayListMultimap.create();
	
	private static Map<String, List<ServiceStructEntity>> serviceStructMapMid = new HashMap<String, List<ServiceStructEntity>>();
	private static Map<String, ServiceDefineEntity> serviceDefineMapMid = new HashMap<String, ServiceDefineEntity>();
	
	/**
	 * Loads only once, until refreshAll resets hasInit. Definitions load before structs. Both
	 * loaders log a failed query instead of throwing and set hasInit back to false, so the load
	 * runs again.
	 */
	public synchronized static void loadServiceParam() {
		if (hasInit) 	return;
		hasInit = true;
		loadServiceDefine();
		loadServiceStruct();
	}
	
	/**
	 * Rows must come with equal service ids next to each other. A group is stored when the id
	 * changes or at the last row, so a later group with an id already stored replaces the earlier
	 * list.
	 */
	private static void loadServiceStruct() {
		try {
			logger.info("begin load service struct ");
			List<String[]> resultList = DBManager.getInstance()
					.getListBySqlCodeNamedSql("PARAM_LOAD_SERVICE_STRUCT", new HashMap<String, String>());
			// Cleared only once the query has returned, so a failed query keeps the old structs.
			if (serviceStructMap.size() > 0) serviceStructMap.clear();
			List<ServiceStructEntity> serviceStructList = new ArrayList<ServiceStructEntity>();
			String serviceId = "-1";
			for (int i = 0; i < resultList.size(); i++) {
				String[] data = resultList.get(i);
				// For ids A, A, B: row 2 differs from A, so A is stored with two entities and a
				// new list starts. Row 2 is also the last, so B is stored with one entity. An
				// empty result stores nothing and leaves the map empty.
				if(i != 0){
					if (!data[0].equals(serviceId)) {
						serviceStructMap.put(serviceId, serviceStructList);
						serviceStructList = new ArrayList<ServiceStructEntity>();
					}
				}
				ServiceStructEntity serviceStruct = new ServiceStructEntity();
				serviceStruct.setServiceId(data[0]);
				serviceStruct.setColCode(data[1]);
				serviceStruct.setColNo(data[2]);
				serviceStruct.setNeedEnhance(data[3]);
				serviceStruct.setExpressValue(data[4]);
				serviceStructList.add(serviceStruct);
				serviceId = data[0];
				if (i == resultList.size() - 1) serviceStructMap.put(serviceId, serviceStructList);
			}
		} catch (Exception e) {
			logger.error("loadServiceStruct error " + e.getMessage());
			hasInit = false;
		}
	}
	
	/**
	 * Loads the definitions and then the notice tokens in two independent try blocks, so a failure
	 * in the first still lets the second run. Each block clears its maps only after its own query
	 * returns.
	 */
	private static void loadServiceDefine() {
		try{
			logger.info("begin load service define " );
			List<String[]> resultList = 
					DBManager.getInstance().getListBySqlCodeNamedSql("PARAM_LOAD_SERVICE_DEF",new HashMap<String, String>());
			if (serviceDefineMap.size() > 0)
				serviceDefineMap.clear();
			for(int i=0;i<resultList.size();i++){
				String[] data = resultList.get(i);
				ServiceDefineEntity serviceDef = new ServiceDefineEntity();
				serviceDef.setServiceId(data[0]);
				serviceDef.setServiceCode(data[1]);
				serviceDef.setServiceName(data[2]);
				serviceDef.setWriteRedis(data[3]);
				serviceDef.setWriteDB(data[4]);
				serviceDef.setServiceClass(data[5]);

				serviceDef.setNeed_base_offer(data[6]);
				// Keyed by column 0, so a repeated id keeps the last row.
				serviceDefineMap.put(data[0], serviceDef);
			}			
		}catch(Exception e) {
			logger.error("loadServiceDefine error " + e.getMessage());
			hasInit = false;
		}
		
		try {
			logger.info("begin load real service notice define   " );
			List<String[]> resultList = 
					DBManager.getInstance().getListBySqlCodeNamedSql("LOADNOTICEDEF",new HashMap<String, String>());
			if (successNoticeMap.size() > 0)
				successNoticeMap.clear();
			if (errorNoticeMap.size() > 0)
				errorNoticeMap.clear();
			for(int i=0;i<resultList.size();i++){
				String[] data = resultList.get(i);
				String service_id = data[0];
				// Columns 5 and 6 hold the success and error templates. A template that
				// StringCommon.isNull rejects adds no tokens for that service.
				String successJson = data[5];
				String errorJson = data[6];
				if (!StringCommon.isNull(successJson)) {
					Matcher m = refObjPattern.matcher(successJson);
					while(m.find()) {
						String key = m.group(1);
						successNoticeMap.put(service_id, key);
					}
				}
				
				if (!StringCommon.isNull(errorJson)) {
					Matcher m = refObjPattern.matcher(errorJson);
					while(m.find()) {
						String key = m.group(1);
						errorNoticeMap.put(service_id, key);
					}
				}
			}
		} catch (Exception e) {
			logger.error("load real ServiceDefine error " + e.getMessage());
			hasInit = false;
		}
	}
	
	
	/**
	 * putAll adds to the Mid maps, so this relies on clear() having emptied them after the
	 * previous refresh. The snapshot shares the list and entity objects with the live maps. The
	 * reload builds new ones instead of changing them, so the snapshot's contents stay as they
	 * were.
	 */
	private static void copy() {
		serviceStructMapMid.putAll(serviceStructMap);
		serviceDefineMapMid.putAll(serviceDefineMap);
		successNoticeMapMid.putAll(successNoticeMap);
		errorNoticeMapMid.putAll(errorNoticeMap);
	}
	
	private static void clear() {
		serviceStructMapMid.clear();
		serviceDefineMapMid.clear();
		successNoticeMapMid.clear();
		errorNoticeMapMid.clear();
	}
	
	/**
	 * Runs only for a message id different from the last one handled; the initial id "0" counts as
	 * already handled. The order matters. The snapshot is copied first. The flag then goes to "2",
	 * so the getters serve the copy while the live maps are cleared and reloaded. Finally the flag
	 * returns to "0" and the copy is emptied. The id is stored only when the reload succeeded, so
	 * the same message retries a failed one.
	 */
	public synchronized static void refreshAll(String curMsgId) {
		if (!lastMsgId.equals(curMsgId)) {
			// While the flag is REFRESH_COPY the getters still return the live maps, which are not
			// yet touched.
			freshFlag = LBSCalcConstDef.REFRESH_COPY;
			copy();
			freshFlag = LBSCalcConstDef.REFRESH_ING;
			// Forces loadServiceParam past its once-only check.
			hasInit = false;
			loadServiceParam();
			freshFlag = LBSCalcConstDef.REFRESH_NO;
			clear();
			if (hasInit) lastMsgId = curMsgId;
		}
	}
	
	/**
	 * Returns the map object itself, not a copy, so callers share whatever that map holds.
	 */
	public static Map<String, List<ServiceStructEntity>> getServiceStructMap() {
		if (freshFlag.equals(LBSCalcConstDef.REFRESH_ING) )
			return serviceStructMapMid;
		return serviceStructMap;
	}

	public static Map<String, ServiceDefineEntity> getServiceDefineMap() {
		if (freshFlag.equals(LBSCalcConstDef.REFRESH_ING) )
			return serviceDefineMapMid;
		return serviceDefineMap;
	}

	public static ArrayListMultimap<String, String> getSuccessNoticeMap() {
		if (freshFlag.equals(LBSCalcConstDef.REFRESH_ING) )
			return successNoticeMapMid;
		return successNoticeMap;
	}

	public static ArrayListMultimap<String, String> getErrorNoticeMap() {
		if (freshFlag.equals(LBSCalcConstDef.REFRESH_ING) )
			return errorNoticeMapMid;
		return errorNoticeMap;
	}
}
