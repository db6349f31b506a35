/*
 * Points a message-reading spout at the tpss settlement topic by overwriting the generic topic,
 * group and subscription keys in the conf map; tuples carry one field, pssMsgTuple.
 */
package com.zenronix.lbs.calc.jstorm;

import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.tuple.Fields;

public class TpssSettMsgReader extends AbstractMsgReader {
  private static final long serialVersionUID = 7926179223757224733L;

  @Override
  protected void loadInfo() {
    this.conf.put("meta.topic", String.valueOf(this.conf.get("meta.tpssSettTopicName")));
    this.conf.put("meta.consumer.group",
        String.valueOf(this.conf.get("meta.tpssSettTopicName")) + "_group");
    this.conf.put("meta.subexpress", String.valueOf(this.conf.get("meta.tpssSettTopicTag")));
  }



  @Override
  public void declareOutputFields(OutputFieldsDeclarer declarer) {
    // TopologyMain feeds these tuples to the settle bolt rather than to a fmt bolt.
    declarer.declare(new Fields("pssMsgTuple"));
  }
}
