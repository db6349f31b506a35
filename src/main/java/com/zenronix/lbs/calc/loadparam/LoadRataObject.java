package com.zenronix.lbs.calc.loadparam;

import com.zenronix.common.db.DBManager;
import com.zenronix.lbs.calc.entity.RataEntity;
import com.zenronix.lbs.calc.util.LBSCalcConstDef;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Caches ratable resource entries keyed by resource code. It uses the same snapshot-and-reload
 * refresh as the other loaders.
 */
public class LoadRataObject {

	private static Logger logger = Logger.getLogger(LoadRataObject.class);
	
	private static boolean hasInit = false; 
	private static volatile String freshFlag = LBSCalcConstDef.REFRESH_NO;
	private static String lastMsgId = "0";
	public static Map<String, RataEntity> rataEntityMap = new HashMap<String, RataEntity>();
	public static Map<String, RataEntity> rataEntityMapMid = new HashMap<String, RataEntity>();
	/**
	 * Loads only once. hasInit is set only after the query and mapping succeed, so after a failure
	 * the next call retries. The map is cleared only once the query has returned, so a failed
	 * query keeps the old rows. A repeated code in column 0 keeps the last row.
	 */
	public static synchronized void loadRataObj() {
		
		
		if (hasInit) {
			return;
		}
		try{
			logger.info("begin load rata obj  " );
			List<String[]> resultList = DBManager.getInstance().getListBySqlCodeNamedSql("PARAM_LOAD_RATA_OBJ",new HashMap<String, String>());
			if (rataEntityMap.size() > 0) {
				rataEntityMap.clear();
			}
			for(int i=0;i<resultList.size();i++){
				String[] data = resultList.get(i);
				RataEntity rataEntity = new RataEntity();
				rataEntity.setRatable_resource_code(data[0]);
				rataEntity.setRatable_resource_name(data[1]);
				rataEntity.setOwner_ref_code(data[2]);
				rataEntity.setRatable_resource_type(data[3]);
				rataEntity.setLife_type(data[4]);
				rataEntity.setStart_value(data[5]);
				rataEntity.setEnd_value(data[6]);
				rataEntityMap.put(data[0], rataEntity);
			}
			hasInit = true;
		}catch(Exception e) {
			logger.error("load rata obj error " + e.getMessage());
		}		
	}
	/**
	 * Skips a message id equal to the last one. While the flag is "2", getRataEntityMap serves the
	 * snapshot; the flag is back to "0" before the snapshot is emptied. The id is stored only after
	 * a successful reload, so the same message retries a failed one.
	 */
	public synchronized static void refreshAll(String curMsgId) {
		if (!lastMsgId.equals(curMsgId)) {
			freshFlag = LBSCalcConstDef.REFRESH_COPY;
			copy();
			freshFlag = LBSCalcConstDef.REFRESH_ING;
			hasInit = false;
			loadRataObj();
			freshFlag = LBSCalcConstDef.REFRESH_NO;
			clear();
			if (hasInit) {
				lastMsgId = curMsgId;
			}
		}
	}
	private static void copy() {
		rataEntityMapMid.putAll(rataEntityMap);
	}
	
	private static void clear() {
		rataEntityMapMid.clear();
	}
	public static Map<String, RataEntity> getRataEntityMap() {
		if (freshFlag.equals(LBSCalcConstDef.REFRESH_ING))
			return rataEntityMapMid;
		return rataEntityMap;
	}
	
}
