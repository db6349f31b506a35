/*
 * Reads rating-resource definitions from the database and, for each one of type "5", runs the
 * instance query with that code and a fixed billing cycle. Each result row is written to Redis
 * through an anonymous row handler. That handler shares the final locals dcaFlag, the code and
 * countMap with the enclosing loop, and raises the per-code count after each successful write. Any
 * exception in the loop ends the whole run.
 */
package test;

import com.zenronix.common.db.DBManager;
import com.zenronix.common.db.entity.DCA;
import com.zenronix.common.redis.IRedisClient;
import com.zenronix.common.util.LBSException;
import com.zenronix.common.util.SpringBeanUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class LoadDCARataObj {
    private static Logger logger = Logger.getLogger(LoadDCARataObj.class);
    @SuppressWarnings("unchecked")
	public static void main(String[] args) throws SQLException {
    	// The client is looked up outside the try, so a failed bean lookup escapes main instead of
    	// being printed.
    	final IRedisClient redisClient= (IRedisClient) SpringBeanUtil.getBean("jodisPoolClient");

        try {
        	// Every key written below starts with this flag. It is final so the anonymous handler
        	// can read it.
        	final String dcaFlag=((DCA)SpringBeanUtil.getBean("dcaProperty")).getDcaFlag();
        	final String BILLING_CYCLE="201609";
        	String sqlCode="REFRESH_LOAD_RATA_DEF";
        	// The instance SQL text is fetched once and reused for every definition.
        	final String sqlCodeInst=DBManager.getInstance().getSql("REFRESH_LOAD_RATA_INST").getSqlDesc();
            List<String[]> list = DBManager.getInstance().getListBySqlCodeNamedSql(sqlCode,new HashMap<String, String>());
            for (String[] rataDef:list) {
            	final String RATABLE_RESOURCE_CODE=rataDef[0];
            	String RATABLE_RESOURCE_TYPE=rataDef[1];
            	// A new map is made per definition, starting at 0. The count lives in a map
            	// because the anonymous class cannot assign to an enclosing local.
            	final Map<String,Long> countMap=new HashMap<String,Long>();
            	countMap.put(RATABLE_RESOURCE_CODE,0l);
            	// Definitions of any other type are skipped with no start or end log.
            	if("5".equals(RATABLE_RESOURCE_TYPE)){
            		logger.info("start load rata inst[" + RATABLE_RESOURCE_CODE+ "]");
            		Map<String,String> paramMap=new HashMap<String,String>();
            		paramMap.put("[RATABLE_RESOURCE_CODE]", RATABLE_RESOURCE_CODE);
            		paramMap.put("[BILLING_CYCLE]", BILLING_CYCLE);
                    NamedParameterJdbcTemplate template = DBManager.getInstance().getNamedJct("db_default");
                    // Spring calls processRow once per row before query returns, so the count is
                    // complete by the end log below.
                    template.query(sqlCodeInst, paramMap,   
	                    new RowCallbackHandler(){   
	                        public void processRow(ResultSet rs) throws SQLException {   
	                           try {
									// The key is dcaFlag.CODE:column 2, and the value is column 3.
									// A failed write is printed, and the row is neither logged
									// nor counted.
									redisClient.set(dcaFlag+"."+RATABLE_RESOURCE_CODE+":"+rs.getString(2),rs.getString(3));
								} catch (LBSException e) {
									e.printStackTrace();
									return;
								}   
	                           logger.info(dcaFlag+"."+RATABLE_RESOURCE_CODE+":"+rs.getString(2)+","+rs.getString(3));
	                           Long curCount=countMap.get(RATABLE_RESOURCE_CODE);
	                           curCount=curCount+1;
	                           countMap.put(RATABLE_RESOURCE_CODE, curCount);
	                        }   
                        });   
                    // The size is the number of rows written to the cache.
                    logger.info("end load rata inst["
                         + RATABLE_RESOURCE_CODE + "],size["
                         +countMap.get(RATABLE_RESOURCE_CODE) +"]");
            	}
            }

        } catch (Exception e) {
            // An exception stops the loop, so later definitions are not loaded.
            e.printStackTrace();

        }
    }
}
