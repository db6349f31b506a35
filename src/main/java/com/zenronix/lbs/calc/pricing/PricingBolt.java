/*
 * A Storm bolt that prices one prepared record per tuple and hands the outcome to Redis and
 * RocketMQ. prepare loads the static parameter caches and creates the MQ producer before any tuple
 * arrives. execute first lets needRefresh catch cache-refresh tuples; other records go through
 * OfferWork for their offers and then PricingWork, which fills a normal list and an abnormal list.
 * handResult writes one record to Redis and, when [WRITE_DB] is "1", sends both lists to the store
 * topic. An exception while pricing is logged, and the record goes to Redis only.
 */
package com.zenronix.lbs.calc.pricing;

import backtype.storm.task.TopologyContext;
import backtype.storm.topology.BasicOutputCollector;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseBasicBolt;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Tuple;

import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.zenronix.common.db.DBManager;
import com.zenronix.common.db.entity.Sqlinfo;
import com.zenronix.common.mq.MQResult;
import com.zenronix.common.mq.MetaProducerFactory;
import com.zenronix.common.mq.MetaTuple;
import com.zenronix.common.util.LBSException;
import com.zenronix.common.util.StringCommon;
import com.zenronix.lbs.calc.entity.DataPrepareEntity;
import com.zenronix.lbs.calc.entity.PricingRuleInstanceEntity;
import com.zenronix.lbs.calc.loadparam.LoadCalcParam;
import com.zenronix.lbs.calc.loadparam.LoadRefObject;
import com.zenronix.lbs.calc.loadparam.LoadSettleParam;
import com.zenronix.lbs.calc.loadparam.ProgramInit;
import com.zenronix.lbs.calc.offer.OfferWork;
import com.zenronix.lbs.calc.util.CalcResultHandler;
import com.zenronix.lbs.calc.util.LogUtil;
import com.zenronix.lbs.calc.util.LBSCalcConstDef;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PricingBolt extends BaseBasicBolt
{
    private static final long serialVersionUID = 1L;
    /**
     * Transient because Storm serializes the bolt when the topology is submitted; the producer is
     * built in prepare on the worker.
     */
    protected transient DefaultMQProducer m_producer = null;
    private static Logger logger = Logger.getLogger(PricingBolt.class);
    /**
     * Static, so every bolt instance in the same JVM shares the values assigned by the latest
     * prepare, all read from the same config keys.
     */
    private static String storeTopicName;
    private static String storeTopicTag;
    @Override
    public void prepare(Map stormConf, TopologyContext context)
    {
        // Program properties load first because the config lookups below read PROGRAM_CONFIG.
        ProgramInit.LoadProgramProperty();
        LoadRefObject.loadRefObj();
        LoadCalcParam.load();
        LoadSettleParam.load();
        storeTopicName = ProgramInit.PROGRAM_CONFIG.get("meta.storeTopicName");
        storeTopicTag = ProgramInit.PROGRAM_CONFIG.get("meta.storeTopicTag");
        try
        {
            // The producer group is the topic name plus "_group". A failure fails the prepare, so
            // the worker starts again instead of running without a producer.
            m_producer = MetaProducerFactory.mkInstance(
                    ProgramInit.PROGRAM_CONFIG.get("meta.nameserver"), storeTopicName,
                    storeTopicName + "_group");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    @Override
    public void cleanup()
    {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute(Tuple input, BasicOutputCollector collector)
    {

        List<Object> dataPrepareList = input.getValues();
        // A tuple with no values is ignored, and nothing is written anywhere.
        if (dataPrepareList.size() == 0)
        {
            return;
        }
        // 检查是否需要刷新，如果需要刷新则返回true(需要刷新):false(不需要刷新)
        if (this.needRefresh(input))
        {
            // A refresh tuple has already been handled inside needRefresh and produces no pricing
            // output.
            return;
        }

        // Only the first tuple value is priced, and any other values are ignored.
        DataPrepareEntity dataPrepare = (DataPrepareEntity) dataPrepareList.get(0);
        logger.info("[" + dataPrepare.getBusiSessionId() + "]------------start pricing bolt --------------------- !");

        try
        {
            logger.debug("*********************************PRICING GET MSG:" + dataPrepare.getMemStruct().toString());
            List<DataPrepareEntity> normalDataPreparelist = new ArrayList<DataPrepareEntity>();
            List<DataPrepareEntity> abnormalDataPreparelist = new ArrayList<DataPrepareEntity>();
            Map<String, Collection<PricingRuleInstanceEntity>> offers = null;
            //非异常处理类型
            if (StringCommon.isNull(dataPrepare.getParam("[ABN_TYPE]")))
            {
                // 营销方案适配器
                OfferWork offerWork = new OfferWork();
                // This branch runs only when [ABN_TYPE] is empty, so records already flagged as
                // abnormal never reach offer matching.
                offers = offerWork.offerAdp(dataPrepare);
                if (offers != null
                        && (offers.containsKey(LBSCalcConstDef.DISCOUNT_OFFER) || offers
                                .containsKey(LBSCalcConstDef.BASIC_OFFER)))
                {
                    // 粗结算主过程
                    PricingWork work = new PricingWork(normalDataPreparelist, abnormalDataPreparelist);
                    // PricingWork writes its results into the two lists it was given at
                    // construction, and handResult reads those same lists below.
                    work.pricing(dataPrepare, offers);
                }
                // 获取不到营销方案
                else
                {
                    logger.error("[" + dataPrepare.getBusiSessionId() + "]" + "can't find offer ........");
                    // Tagging the record with ABN_TYPE_20 records why it was routed as abnormal.
                    dataPrepare.addParam("[ABN_TYPE]", LBSCalcConstDef.ABN_TYPE_20);
                    abnormalDataPreparelist.add(dataPrepare);
                }
            }
            else
            {
                // A record that arrives with an abnormal type is passed through unchanged as
                // abnormal.
                abnormalDataPreparelist.add(dataPrepare);
            }
            // When pricing leaves both lists empty, the input record is sent as abnormal, so the
            // MQ step still has a record to send.
            if ((normalDataPreparelist == null || normalDataPreparelist.size() == 0)
                    && (abnormalDataPreparelist == null || abnormalDataPreparelist.size() == 0))
            {
                abnormalDataPreparelist.add(dataPrepare);
            }
            // 结果编排
            handResult(dataPrepare, normalDataPreparelist, abnormalDataPreparelist);
            logger.info("**********************************************END DEAIL MSG msgId["
                    + dataPrepare.getMsgId() + "],serviceId[" + dataPrepare.getServiceId() + "],busiSessionId["
                    + dataPrepare.getBusiSessionId() + "]**********************************************");
        }

        catch (Exception e)
        {
            logger.error("[" + dataPrepare.getBusiSessionId() + "]" + "EXCEPTION IN PricingBolt !!!!", e);
            logger.error("[" + dataPrepare.getBusiSessionId() + "]"
                    + LogUtil.format(dataPrepare.getMsgId(), dataPrepare.getServiceId(),
                            dataPrepare.getBusiSessionId(), "PRICING",
                            "PRICING error " + dataPrepare.getMemStruct().toString()));
            // 写异常日志到redis
            CalcResultHandler.writeResult2Redis(dataPrepare);
        }
    }

    @Override
    public void declareOutputFields(OutputFieldsDeclarer declarer)
    {
        declarer.declare(new Fields("enhanceResult"));
    }

    /**
     * 结果编排
     * 
     */
    private void handResult(DataPrepareEntity dataPrepare, List<DataPrepareEntity> normalDataPreparelist,
	    List<DataPrepareEntity> abnormalDataPreparelist) throws LBSException {
	// Keys "NORMAL" and "ABN" are the two groups handed to the MQ writer.
	Map<String, List<DataPrepareEntity>> settleResultMap = new HashMap<String, List<DataPrepareEntity>>();
	// 写结算结果到redis
	if (null != normalDataPreparelist && normalDataPreparelist.size() > 0) {
	    CalcResultHandler.writeResult2Redis(normalDataPreparelist.get(0));
	} else if (null != abnormalDataPreparelist && abnormalDataPreparelist.size() > 0) {
	    CalcResultHandler.writeResult2Redis(abnormalDataPreparelist.get(0));
	} else {
	    CalcResultHandler.writeResult2Redis(dataPrepare);
	}
	if ("1".equals(dataPrepare.getParam("[WRITE_DB]"))) {
	    // 拆分流程1：如果有正常计算流水，则将异常计算流水清除
	    if (null != normalDataPreparelist && normalDataPreparelist.size() > 0) {
		// Normal results take precedence. Example: two normal records and one abnormal record send
		// the two normal records and an empty ABN list.
		abnormalDataPreparelist.clear();
	    }
	    SplitCalcList splitCalcList = new SplitCalcList();
	    // Only the normal list goes through SplitCalcList, and the abnormal list is sent as it is.
	    normalDataPreparelist = splitCalcList.splitList(normalDataPreparelist);
	    settleResultMap.put("NORMAL", normalDataPreparelist);
	    settleResultMap.put("ABN", abnormalDataPreparelist);
	    // 写入MQ
	    CalcResultHandler resultHandler = new CalcResultHandler(m_producer, storeTopicName, storeTopicTag);
	    resultHandler.writeCalcListToMQ(settleResultMap, dataPrepare.getParam("[SERVICE_CODE]"),
		    dataPrepare.getBusiSessionId());
	}
    }
    
    
    /**
     * 判断是否需要刷新缓存
     * @param input
     * @return true(需要刷新):false(不需要刷新)
     */
    @SuppressWarnings("unchecked")
    private boolean needRefresh(Tuple input)
    {
        String[] fields = null;
        String msgId;
        // An already prepared record is never a refresh message.
        if (input.getValue(0) instanceof DataPrepareEntity)
        {
            return false;
        }
        // Any other first value must be a MetaTuple carrying raw MQ messages.
        MetaTuple metaTuple = (MetaTuple) input.getValue(0);
        Iterator iterator = java.util.Arrays.asList(metaTuple.getMsgList()).iterator();
        while (iterator.hasNext())
        {
            MQResult msg = (MQResult) iterator.next();
            msgId = msg.getMessage().getMessageID();
            fields = null;
            try
            {
                // Fields are split on '|' with limit -1 so trailing empty fields are kept; "a|b|"
                // yields three fields.
                fields = new String(msg.getMessage().getBody(), "UTF-8").split("\\|", -1);
            }
            catch (UnsupportedEncodingException e1)
            {
                e1.printStackTrace();
            }

            // The refresh decision comes from the tuple's field names, not from the message. For a
            // freshMsg tuple, the first message alone decides the refresh type, and the method
            // returns.
            if (input.contains("freshMsg"))
            {
                logger.info("--------------start refresh message in pricingBolt --------------");
                // A third field of "0" reloads all cached parameters, and any other value or none
                // only empties the SQL cache.
                if (fields.length > 2 && fields[2].equals("0"))
                {
                    LoadRefObject.refreshAll(msgId);
                    LoadCalcParam.refreshAll(msgId);
                    LoadSettleParam.refreshAll(msgId);
                }
                else
                {
                    HashMap<String, Sqlinfo> sqlmap = DBManager.getInstance().getSqlmap();
                    // The SQL map is locked while it is cleared, so other threads holding the same
                    // map do not see it half cleared.
                    synchronized (sqlmap)
                    {
                        sqlmap.clear();
                    }
                }
                logger.info("--------------end refresh message in pricingBolt --------------");
                return true;
            }
        }
        // Without a freshMsg field, the method returns false and execute goes on to price the
        // tuple.
        return false;
    }
}
