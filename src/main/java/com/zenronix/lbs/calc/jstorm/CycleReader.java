/*
 * Points a message-reading spout at the cycle topic by overwriting the generic topic keys in the
 * conf map, and declares a single output field, pssMsgTuple.
 */
package com.zenronix.lbs.calc.jstorm;

import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.tuple.Fields;

public class CycleReader extends AbstractMsgReader {
  private static final long serialVersionUID = 7926179223757224733L;

  protected void loadInfo() {
    // String.valueOf turns a missing key into the text "null".
    this.conf.put("meta.topic", String.valueOf(this.conf.get("meta.cycleTopicName")));
    this.conf.put("meta.consumer.group", String.valueOf(this.conf.get("meta.cycleTopicName")) + "_group");
    this.conf.put("meta.subexpress", String.valueOf(this.conf.get("meta.cycleTopicTag")));
  }
  

  public void declareOutputFields(OutputFieldsDeclarer declarer) {
    declarer.declare(new Fields("pssMsgTuple"));
  }
}
