/*
 * Points a message-reading spout at the store topic by overwriting the generic topic, group and
 * subscription keys in the conf map; tuples carry one field, storeMsgTuple.
 */
package com.zenronix.lbs.calc.jstorm;

import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.tuple.Fields;

public class StoreRecordReader extends AbstractMsgReader {
  private static final long serialVersionUID = 7926179223757224733L;

  protected void loadInfo() {
    this.conf.put("meta.topic", String.valueOf(this.conf.get("meta.storeTopicName")));
    this.conf.put("meta.consumer.group", String.valueOf(this.conf.get("meta.storeTopicName")) + "_group");
    this.conf.put("meta.subexpress", String.valueOf(this.conf.get("meta.storeTopicTag")));
    
  }
  

  public void declareOutputFields(OutputFieldsDeclarer declarer) {
    // TopologyMain shuffles these tuples across the storeRecord bolt's tasks.
    declarer.declare(new Fields("storeMsgTuple"));
  }
}
