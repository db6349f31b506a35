/*
 * Points a message-reading spout at the restore topic by overwriting the generic topic, group and
 * subscription keys in the conf map; tuples carry one field, restoreMsgTuple.
 */
package com.zenronix.lbs.calc.jstorm;

import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.tuple.Fields;

public class ReStoreRecordReader extends AbstractMsgReader {
  private static final long serialVersionUID = 7926179223757224733L;

  protected void loadInfo() {
    this.conf.put("meta.topic", String.valueOf(this.conf.get("meta.restoreTopicName")));
    this.conf.put("meta.consumer.group", String.valueOf(this.conf.get("meta.restoreTopicName")) + "_group");
    this.conf.put("meta.subexpress", String.valueOf(this.conf.get("meta.restoreTopicTag")));
    
  }

  public void declareOutputFields(OutputFieldsDeclarer declarer) {
    // TopologyMain broadcasts these tuples to every per-host restore bolt.
    declarer.declare(new Fields("restoreMsgTuple"));
  }
}
