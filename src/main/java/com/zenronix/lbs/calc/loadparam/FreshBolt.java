/*
 * Declares a Storm basic bolt whose prepare, execute, cleanup and declareOutputFields bodies are
 * empty, so it reads nothing from tuples, emits nothing and declares no output fields.
 */
package com.zenronix.lbs.calc.loadparam;

import backtype.storm.task.TopologyContext;
import backtype.storm.topology.BasicOutputCollector;
import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.topology.base.BaseBasicBolt;
import backtype.storm.tuple.Tuple;

import java.util.Map;

import org.apache.log4j.Logger;

public class FreshBolt extends BaseBasicBolt
{

    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(FreshBolt.class);
    private String m_sMsgHead;

    String sessionId;
    private String latnId;

    @SuppressWarnings("rawtypes")
    public void prepare(Map stormConf, TopologyContext context)
    {

    }

    public void cleanup()
    {
    }

    public void execute(Tuple input, BasicOutputCollector collector)
    {
    }

    public String GetMsgHead()
    {
    	
        // Resets the field to "00" on every call before returning it, so the result never depends
        // on earlier state.
        m_sMsgHead = "00";
        return m_sMsgHead;
    }

    public void declareOutputFields(OutputFieldsDeclarer declarer)
    {

    }


}
