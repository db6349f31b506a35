/*
 * Points a message-reading spout at the order topic by overwriting the generic topic keys in the
 * conf map; its tuples carry one field, pssMsgTuple.
 */
package com.zenronix.lbs.calc.jstorm;

import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.tuple.Fields;

public class OrderReader extends AbstractMsgReader {
  private static final long serialVersionUID = 7926179223757224733L;

  /**
   * Overwrites rather than adds, so afterwards the generic keys hold the order topic's values.
   */
  protected void loadInfo() {
    this.conf.put("meta.topic", String.valueOf(this.conf.get("meta.orderTopicName")));
    this.conf.put("meta.consumer.group", String.valueOf(this.conf.get("meta.orderTopicName")) + "_group");
    this.conf.put("meta.subexpress", String.valueOf(this.conf.get("meta.orderTopicTag")));
  }
  

  public void declareOutputFields(OutputFieldsDeclarer declarer) {
    declarer.declare(new Fields("pssMsgTuple"));
  }
}
