package com.zenronix.lbs.calc.loadparam;

import com.zenronix.common.db.DBManager;
import com.zenronix.lbs.calc.entity.RefObjectEntity;
import com.zenronix.lbs.calc.util.LBSCalcConstDef;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 引用对象加载类
 */
public class LoadRefObject {

	private static Logger logger = Logger.getLogger(LoadRefObject.class);
	
	private static boolean hasInit = false; 
	private static volatile String freshFlag = LBSCalcConstDef.REFRESH_NO;
	private static String lastMsgId = "0";
	/**
	 * Keyed by reference object code from column 0. A repeated code keeps the last row.
	 */
	public static Map<String, RefObjectEntity> refObjectEntityMap = new HashMap<String, RefObjectEntity>();
	public static Map<String, RefObjectEntity> refObjectEntityMapMid = new HashMap<String, RefObjectEntity>();
	/**
	 * Loads only once. hasInit becomes true only after the query and mapping succeed, so a failure
	 * leaves it false. The next call then queries again. The map is cleared only once the query
	 * has returned, so a failed query keeps the old rows.
	 */
	public static synchronized void loadRefObj() {
		
		
		if (hasInit) {
			return;
		}
		try{
			logger.info("begin load ref obj  " );
			List<String[]> resultList = DBManager.getInstance().getListBySqlCodeNamedSql("PARAM_LOAD_REF_OBJ",new HashMap<String, String>());
			if (refObjectEntityMap.size() > 0) {
				refObjectEntityMap.clear();
			}
			for(int i=0;i<resultList.size();i++){
				String[] data = resultList.get(i);
				RefObjectEntity refObj = new RefObjectEntity();
				refObj.setRefObjectCode(data[0]);
				refObj.setSqlCode(data[1]);
				refObj.setObjType(data[2]);
				refObj.setDataGetType(data[3]);
				refObj.setReferenceObjectKey(data[4]);
				refObjectEntityMap.put(data[0], refObj);
			}
			hasInit = true;
		}catch(Exception e) {
			logger.error("load ref obj error " + e.getMessage());
		}		
	}
	/**
	 * Skips a message id equal to the last one. The snapshot is copied before the flag turns "2",
	 * and the flag is back to "0" before the snapshot is emptied, so during the refresh readers of
	 * the getter see a full map. The id is stored only after a successful reload.
	 */
	public synchronized static void refreshAll(String curMsgId) {
		if (!lastMsgId.equals(curMsgId)) {
			freshFlag = LBSCalcConstDef.REFRESH_COPY;
			copy();
			freshFlag = LBSCalcConstDef.REFRESH_ING;
			hasInit = false;
			loadRefObj();
			freshFlag = LBSCalcConstDef.REFRESH_NO;
			clear();
			if (hasInit) {
				lastMsgId = curMsgId;
			}
		}
	}
	private static void copy() {
		refObjectEntityMapMid.putAll(refObjectEntityMap);
	}
	
	private static void clear() {
		refObjectEntityMapMid.clear();
	}
	public static Map<String, RefObjectEntity> getRefObjectEntityMap() {
		if (freshFlag.equals(LBSCalcConstDef.REFRESH_ING))
			return refObjectEntityMapMid;
		return refObjectEntityMap;
	}
	
}
