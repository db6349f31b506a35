/*
 * Resolves named reference parameters for an event: it reads first from a map the caller supplies,
 * and otherwise fetches them from the database or Redis as a RefObjectEntity definition describes.
 * getValue is the entry point. On a miss it finds the definition in
 * LoadRefObject.getRefObjectEntityMap(), and getObjValue sends each comma-separated SQL code to
 * getValueFromDB or getValueFromRedis. Both loaders walk the Sqlinfo column list and write each
 * flagged column into memoryObject under "[colCode]", and into envMap under the bare colCode when
 * envMap is set; then they return the requested code from memoryObject. Both maps belong to the
 * caller and are changed in place, so one lookup can fill several parameters at once.
 */
package com.zenronix.lbs.calc.loadparam;

import com.zenronix.common.db.DBManager;
import com.zenronix.common.db.entity.DCA;
import com.zenronix.common.db.entity.SqlCol;
import com.zenronix.common.db.entity.Sqlinfo;
import com.zenronix.common.redis.IRedisClient;
import com.zenronix.common.util.JSONUtil;
import com.zenronix.common.util.LBSException;
import com.zenronix.common.util.SpringBeanUtil;
import com.zenronix.common.util.StringCommon;
import com.zenronix.lbs.calc.entity.RefObjectEntity;
import com.zenronix.lbs.calc.util.LBSCalcConstDef;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Title: 规则参数管理服务类<br>
 */
public class CeilManager
{

    /**
     * Prefix for every Redis key built in getValueFromRedis. The static block below sets it once:
     * to the dcaProperty bean's flag followed by ".", or to "" when no such bean exists.
     */
    private static String dcaFlag = null;
    private static final Logger logger = Logger.getLogger(CeilManager.class);

    static
    {
        if (SpringBeanUtil.getBean("dcaProperty") == null)
        {
            dcaFlag = "";
        } 
        else {
            dcaFlag = ((DCA) SpringBeanUtil.getBean("dcaProperty")).getDcaFlag() + ".";
        }
    }

    // 事件内存参数对象
    Map<String, String> memoryObject = null;

    /**
     * Optional model-calculation map. It is null when the one-argument constructor is used, and
     * then every envMap write is skipped.
     */
    Map<String, Object> envMap = null;

    /**
     * Keeps a reference to the caller's map rather than a copy, and calls
     * LoadRefObject.loadRefObj() before getValue looks up any definition.
     */
    public CeilManager(Map<String, String> memoryObject)
    {
        this.memoryObject = memoryObject;
        LoadRefObject.loadRefObj();
    }

    public CeilManager(Map<String, String> memoryObject, Map<String, Object> envMap)
    {
        this.memoryObject = memoryObject;
        this.envMap = envMap;
        LoadRefObject.loadRefObj();
    }

    /**
     * Returns the stored value when key is present with a non-empty value. Otherwise it loads the
     * value through the key's definition and stores the result, or returns "" when there is no
     * definition. When stored in envMap, all square brackets are removed from the key, so "[AGE]"
     * becomes "AGE".
     */
    public String getValue(String key) throws LBSException
    {

        if (memoryObject.containsKey(key) && !StringCommon.isNull(memoryObject.get(key)))
        {
            logger.info("************************* get ref code [" + key + "] from memory,value[" + memoryObject.get(key) + "]");
            return memoryObject.get(key);
        } 
        else {

            // 需要从redis或者数据库加载，然后再返回
            if (LoadRefObject.getRefObjectEntityMap().containsKey(key))
            {

                String value = getObjValue(LoadRefObject.getRefObjectEntityMap().get(key));

                logger.info("************************* ref code [" + key + "],value[" + value + "]");
                // 放到参数group中
                memoryObject.put(key, value);

                // 放到模型计算的参数表中
                if (envMap != null)
                {
                    // 去除[]
                    envMap.put(key.replaceAll("\\[", "").replaceAll("\\]", ""), value);
                }

                return value;

            } 
            else {

                // An unknown key is not stored, so every later call for it repeats this lookup and
                // logging.
                logger.info("************************* get ref code [" + key + "] ,can't found define");
                logger.info("************************* current ref define is  [" + LoadRefObject.getRefObjectEntityMap() + "]");
                return "";
            }

        }

    }

    /**
     * The result comes from the last SQL code in the list: with sqlCode "A,B" both run in order
     * and the value from B is returned, though the run for A may also fill other parameters. An
     * empty sqlCode, or a data-get type matching neither constant, yields "".
     */
    private String getObjValue(RefObjectEntity ceilObjectEntity) throws LBSException
    {

        String ret = "";
        if (!StringCommon.isNull(ceilObjectEntity.getSqlCode()))
        {
            String[] arrsqlCode = ceilObjectEntity.getSqlCode().split(",");
            for (String sqlcode : arrsqlCode)
            {
                if (ceilObjectEntity.getDataGetType().equals(LBSCalcConstDef.DATA_GET_DB))
                {
                    // 1-数据库取值
                    ret = getValueFromDB(ceilObjectEntity, sqlcode);
                } 
                else if (ceilObjectEntity.getDataGetType().equals(LBSCalcConstDef.DATA_GET_REDIS))
                {
                    // 2-redis
                    ret = getValueFromRedis(ceilObjectEntity, sqlcode);

                }
            }
        }

        return ret;

    }

    private String getValueFromDB(RefObjectEntity ceilObjectEntity, String sqlcode) throws LBSException
    {
        // Sqlinfo supplies the column metadata, and memoryObject is passed to the named-SQL query,
        // so values stored by earlier lookups are available to it.
        Sqlinfo sqlinfo = DBManager.getInstance().getSql(sqlcode);
        String[] arr = null;
        List<String[]> datalist = DBManager.getInstance().getListBySqlCodeNamedSql(sqlcode, memoryObject);
        // Only the first returned row is used; any further rows are ignored.
        if (datalist.size() > 0)
        {
            arr = datalist.get(0);
        }

        List<SqlCol> sqlcols = sqlinfo.getSqlCols();
        if (arr != null)
        {
            for (SqlCol colinfo : sqlcols)
            {
                // Only columns whose getIsMerroy() is "1" are copied. colNo is parsed as the index
                // into the row, so colNo "2" reads arr[2]; a non-numeric colNo throws
                // NumberFormatException.
                if ("1".equals(colinfo.getIsMerroy()))
                {
                    // 参数已有值或查询值非空时使用查询值，否则使用默认值
                    if ((memoryObject.containsKey("[" + colinfo.getColCode() + "]") && !StringCommon.isNull(memoryObject.get("[" + colinfo.getColCode() + "]"))) || !StringCommon.isNull(arr[Integer.valueOf(colinfo.getColNo())]))
                    {
                        memoryObject.put("[" + colinfo.getColCode() + "]", StringCommon.trimNull(arr[Integer.valueOf(colinfo.getColNo())]));
                        if (envMap != null)
                        {
                            envMap.put(colinfo.getColCode(), StringCommon.trimNull(arr[Integer.valueOf(colinfo.getColNo())]));
                        }
                    } 
                    else {
                        memoryObject.put("[" + colinfo.getColCode() + "]", colinfo.getDefaultValue());
                        if (envMap != null)
                        {
                            envMap.put(colinfo.getColCode(), colinfo.getDefaultValue());
                        }
                    }
                }
            }
        } 
        else {
            // 查询结果为空且参数尚无值时，设置默认值
            for (SqlCol colinfo : sqlcols)
            {
                if ("1".equals(colinfo.getIsMerroy()))
                {
                    if (!memoryObject.containsKey("[" + colinfo.getColCode() + "]")
                        || StringCommon.isNull(memoryObject.get("[" + colinfo.getColCode() + "]")))
                    {
                        memoryObject.put("[" + colinfo.getColCode() + "]", colinfo.getDefaultValue());
                        if (envMap != null)
                        {
                            envMap.put(colinfo.getColCode(), colinfo.getDefaultValue());
                        }
                    }
                }
            }

        }
        // Returns the entry now stored under the reference code, passed through trimNull. It is
        // filled only if refObjectCode matches one of the "[colCode]" keys written above or was
        // already set. For example, refObjectCode "[AGE]" with column AGE at colNo 2 and a row
        // value of "30" returns "30".
        return StringCommon.trimNull(memoryObject.get(ceilObjectEntity.getRefObjectCode()));

    }

    /**
     * Builds the Redis key from the definition's reference key fields and reads a JSON string. It
     * then hands that string's fields to the flagged columns the same way getValueFromDB handles a
     * row.
     */
    private String getValueFromRedis(RefObjectEntity ceilObjectEntity, String sqlcode) throws LBSException
    {
        String ret = "";
        IRedisClient jodisPoolClient = (IRedisClient) SpringBeanUtil.getBean("jodisPoolClient");
        String refObjectKey = ceilObjectEntity.getReferenceObjectKey();
        String refObjectKeyValue = "";

        // With a null or empty reference key the key value stays "", so the Redis key ends with
        // ":".
        if (refObjectKey != null && !refObjectKey.equals(""))
        {
            // A reference key containing "|" names several parameters whose current values are
            // joined with "|". For "[A]|[B]" with memory holding "[A]"="1" and "[B]"="2", the key
            // value is "1|2" and the Redis key is dcaFlag + refObjectCode + ":1|2".
            if (refObjectKey.indexOf("|") > -1)
            {
                String[] allRefKey = refObjectKey.split("\\|");
                int keyIndex = 0;

                for (String curKey : allRefKey)
                {
                    keyIndex++;
                    if (keyIndex == 1)
                    {
                        refObjectKeyValue = StringCommon.trimNull(memoryObject.get(curKey));

                    } 
                    else {
                        refObjectKeyValue += "|" + StringCommon.trimNull(memoryObject.get(curKey));
                    }
                }
            } 
            else {
                refObjectKeyValue = memoryObject.get(refObjectKey);
            }
        }

        Sqlinfo sqlinfo = DBManager.getInstance().getSql(sqlcode);

        logger.info("************************* key [" + ceilObjectEntity.getRefObjectCode() + ":" + refObjectKeyValue + "]");
        ret = jodisPoolClient.get(dcaFlag + ceilObjectEntity.getRefObjectCode() + ":" + refObjectKeyValue);
        logger.info("************************* value [" + ret + "]");

        List<SqlCol> sqlcols = sqlinfo.getSqlCols();
        String colValue = "";
        Object tempRefObjValue = "";
        if (ret != null && !ret.equals(""))
        {
            // Each flagged column is looked up by colCode in the parsed JSON object; a missing
            // field counts as empty.
            Map refMap = JSONUtil.parseJSON2Map(ret);
            for (SqlCol colinfo : sqlcols)
            {
                if ("1".equals(colinfo.getIsMerroy()))
                {
                    colValue = "";
                    tempRefObjValue = refMap.get(colinfo.getColCode());
                    if (tempRefObjValue != null)
                    {
                        colValue = tempRefObjValue.toString();
                    }

                    if ((memoryObject.containsKey("[" + colinfo.getColCode() + "]") && !StringCommon.isNull(memoryObject.get("[" + colinfo.getColCode() + "]"))) || !StringCommon.isNull(colValue))
                    {
                        memoryObject.put("[" + colinfo.getColCode() + "]", StringCommon.trimNull(colValue));
                        if (envMap != null)
                        {
                            envMap.put(colinfo.getColCode(), StringCommon.trimNull(colValue));
                        }
                    } 
                    else {
                        memoryObject.put("[" + colinfo.getColCode() + "]", colinfo.getDefaultValue());

                        logger.info("[" + colinfo.getColCode() + "],get defaultValue[" + colinfo.getDefaultValue() + "]");
                        if (envMap != null)
                        {
                            envMap.put(colinfo.getColCode(), colinfo.getDefaultValue());
                        }
                    }
                }
            }

        } 
        else {

            // An empty or absent Redis value keeps existing non-empty parameters and fills only
            // the missing or empty ones with column defaults.
            for (SqlCol colinfo : sqlcols)
            {
                if ("1".equals(colinfo.getIsMerroy()))
                {
                    if (memoryObject.containsKey("[" + colinfo.getColCode() + "]") && !StringCommon.isNull(memoryObject.get("[" + colinfo.getColCode() + "]")))
                    {
                        continue;
                    }
                    logger.info("[" + colinfo.getColCode() + "],get defaultValue[" + colinfo.getDefaultValue() + "]");
                    memoryObject.put("[" + colinfo.getColCode() + "]", colinfo.getDefaultValue());
                    if (envMap != null)
                    {
                        envMap.put(colinfo.getColCode(), colinfo.getDefaultValue());
                    }
                }
            }
        }
        
        // As in getValueFromDB, the result is the reference code's entry after the columns have
        // been written.
        return StringCommon.trimNull(memoryObject.get(ceilObjectEntity.getRefObjectCode()));

    }
}
