/*
 * Resolves rata resource codes to values for one calculation and caches the results in the
 * caller's memoryObject map. A code is looked up in LoadRataObject's table. Its value is read from
 * Redis under a key built from an optional DCA prefix, the code and the owner id held in
 * memoryObject. updateRataValue writes using the same key layout.
 */
package com.zenronix.lbs.calc.loadparam;

import com.zenronix.common.db.DBManager;
import com.zenronix.common.db.entity.DCA;
import com.zenronix.common.db.entity.SqlCol;
import com.zenronix.common.db.entity.Sqlinfo;
import com.zenronix.common.redis.IRedisClient;
import com.zenronix.common.util.LBSException;
import com.zenronix.common.util.SpringBeanUtil;
import com.zenronix.common.util.StringCommon;
import com.zenronix.lbs.calc.entity.RataEntity;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RataManager {
	
	/**
	 * Set once when the class loads: the dcaProperty bean's flag plus a dot, or empty when no such
	 * bean exists. With flag X a key reads X.R1:42; without the bean it reads R1:42.
	 */
	private static String dcaFlag = null;
	
	static{
		if(SpringBeanUtil.getBean("dcaProperty") == null){
			dcaFlag = "";
		}else{
			dcaFlag = ((DCA)SpringBeanUtil.getBean("dcaProperty")).getDcaFlag()+".";
		}
	}
	
	private static final Logger logger = Logger.getLogger(RataManager.class);

	/**
	 * The caller's map, changed in place. Resolved values, and row columns from the DB path, are
	 * written into it.
	 */
	Map<String, String> memoryObject = null;

	public RataManager(Map<String, String> memoryObject) {
		this.memoryObject = memoryObject;
		LoadRataObject.loadRataObj();
	}

	public String getValue(String refCode) throws LBSException {

	    // Only a non-empty cached value is returned. A code cached as empty is looked up again on
	    // each call.
	    if (memoryObject.containsKey(refCode) && !StringCommon.isNull(memoryObject.get(refCode))) {
			return memoryObject.get(refCode);
		}
		if (LoadRataObject.getRataEntityMap().containsKey(refCode)) {
			String value = getObjValue(LoadRataObject.getRataEntityMap().get(refCode));

            logger.info("************************* ref code ["+refCode+"],value[" + value + "]");
			memoryObject.put(refCode, value);
			return value;
		} else {
			// An unknown code yields an empty string and is not cached.
			return "";
		}

	}

	private String getObjValue(RataEntity rataEntity) throws LBSException {
		return getValueFromRedis(rataEntity);
	}

	/**
	 * Runs sqlcode with memoryObject as named parameters and reads only the first row. Each column
	 * marked "1" is stored in memoryObject under its code in brackets, taking the value at the
	 * index in its colNo. Column 0 is returned, and no rows gives an empty string.
	 */
	private String getValueFromDB(RataEntity rataEntity, String sqlcode) throws LBSException {
		String ret = "";
		Sqlinfo sqlinfo = DBManager.getInstance().getSql(sqlcode);
		String[] dataArr = null;
		List<String[]> datalist = DBManager.getInstance().getListBySqlCodeNamedSql(sqlcode, memoryObject);
		if (datalist.size() > 0)
			dataArr = datalist.get(0);
		List<SqlCol> sqlcols = sqlinfo.getSqlCols();
		if (dataArr != null) {
			for (SqlCol colinfo : sqlcols) {
				if ("1".equals(colinfo.getIsMerroy())) {
					memoryObject.put("[" + colinfo.getColCode() + "]", dataArr[Integer.parseInt(colinfo.getColNo())]);
				}
			}
			ret = dataArr[0];
			return ret;
		} else {
			return ret;
		}
	}

	private String getValueFromRedis(RataEntity rataEntity) throws LBSException {
		String ret = "";
		IRedisClient jodisPoolClient = (IRedisClient) SpringBeanUtil.getBean("jodisPoolClient");
		String refObjectKey = rataEntity.getOwner_ref_code();
		// The owner ref code names another entry of memoryObject, whose value is the owner id used
		// in the key. That entry must be filled before this call.
		String refObjectKeyValue = memoryObject.get(refObjectKey);
		
		if (StringCommon.isNull(refObjectKeyValue)) {// 如果为空，则直接返回空
			memoryObject.put(rataEntity.getRatable_resource_code(), "");
			return "";
		}	
		
		logger.debug("************************* key ["+rataEntity.getRatable_resource_code()+":"+refObjectKeyValue+"]" );
		ret = jodisPoolClient.get(dcaFlag + rataEntity.getRatable_resource_code() + ":" + refObjectKeyValue);
		logger.debug("************************* value [" + ret + "]");
		// A missing or empty Redis value is stored as an empty string, so getValue will look it up
		// again next time.
		if (ret == null || ret.equals("")) {
			ret = "";
		}
		memoryObject.put(rataEntity.getRatable_resource_code(), ret );

		return ret;
	}
	
	/**
	 * Writes with the same key layout that getValueFromRedis reads. An LBSException from the
	 * client is printed and rethrown, and memoryObject is left unchanged.
	 */
	public void updateRataValue(String ratable_resource_code,String owner_id,String value) throws LBSException{
		IRedisClient jodisPoolClient = (IRedisClient) SpringBeanUtil.getBean("jodisPoolClient");
		try {
			jodisPoolClient.set(dcaFlag + ratable_resource_code + ":" + owner_id,value);
		} catch (LBSException e) {
			e.printStackTrace();
			throw e;
		}
	}
}
