/*
 * Caches reference objects in Redis. For each PARAM_LOAD_REF_OBJ row whose fourth column equals
 * DATA_GET_REDIS, it runs the SQL coded in the second column. Each result row becomes a JSON
 * object of column code to value, stored under dcaFlag.objectCode:firstColumn.
 */
package test;

import com.zenronix.common.db.DBManager;
import com.zenronix.common.db.entity.DCA;
import com.zenronix.common.db.entity.SqlCol;
import com.zenronix.common.db.entity.Sqlinfo;
import com.zenronix.common.redis.IRedisClient;
import com.zenronix.common.util.LBSException;
import com.zenronix.common.util.SpringBeanUtil;
import com.zenronix.lbs.calc.util.LBSCalcConstDef;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

/**
 * 参考对象DCA初始化
 */
public class LoadDCARefObj {
    private static Logger logger = Logger.getLogger(LoadDCARefObj.class);

    public static void main(String[] args) {
		// Both beans are fetched outside the try, so failures here are not wrapped.
		String dcaFlag=((DCA)SpringBeanUtil.getBean("dcaProperty")).getDcaFlag();
    	IRedisClient redisClient= (IRedisClient) SpringBeanUtil.getBean("jodisPoolClient");
        //redis客户端

        try {
            List<String[]> resultList = DBManager.getInstance().getListBySqlCodeNamedSql("PARAM_LOAD_REF_OBJ",new HashMap<String,String>());
            // Declared outside the loop, so the end log for a skipped row repeats the previous
            // loaded code, or is empty before any.
            String refObjectCode="";
            for (int i = 0; i < resultList.size(); i++) {
                String[] data = resultList.get(i);
                // A null fourth column throws NullPointerException, which the LBSException catch
                // does not handle.
                if (data[3].equals(LBSCalcConstDef.DATA_GET_REDIS)) {
                	/**
                	  *            全量缓存
                	 */
                	refObjectCode = data[0];
            
                	String sqlCode = data[1];//查询语句编码
                	logger.info("*******************************start refresh refobject ["+refObjectCode+"]");
                	//获取查询条件
                	Sqlinfo sqlinfo=DBManager.getInstance().getSql(sqlCode);
                	//获取输出列
                	List<SqlCol> sqlcols=sqlinfo.getSqlCols();
                    // A null or empty result writes nothing for this object.
                    List<String[]> datalist = DBManager.getInstance().getListBySqlCodeNamedSql(sqlCode,new HashMap<String,String>());
                    if(datalist!=null && datalist.size()>0){
                    	for(String[] refData:datalist){
                    		Map<String,String> recordMap=new HashMap<String,String>();
                    		for(SqlCol colinfo:sqlcols){
                    			// colNo is parsed as an index into the row, so "2" takes
                    			// refData[2]. Non-numeric text throws NumberFormatException.
                    			recordMap.put(colinfo.getColCode(), refData[Integer.valueOf(colinfo.getColNo())]);
                    		}
                    		JSONObject obj=JSONObject.fromObject(recordMap);
                    		// Rows that share a first column overwrite one another, leaving the
                    		// last one in Redis.
                    		redisClient.set(dcaFlag+"."+refObjectCode+":"+refData[0], obj.toString());
                    		logger.info("*******************************key ["+refObjectCode+":"+refData[0]+"]");
                    	}
                    }
                }
                logger.info("*******************************end refresh refobject ["+refObjectCode+"]");
            }
        } catch (LBSException e) {
            // An LBSException stops the loop, leaving later reference objects unloaded, and ends
            // the run with the error.
            throw new IllegalStateException(e);

        }
    }
}
