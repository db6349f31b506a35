/*
 * Points a message-reading spout at the fresh topic by overwriting the generic topic,
 * consumer-group and subscription keys in the conf map, and emits tuples with one field, freshMsg.
 */
package com.zenronix.lbs.calc.jstorm;

import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.tuple.Fields;

import org.apache.log4j.Logger;

public class FreshMsgReader extends AbstractMsgReader {
  private static final long serialVersionUID = 7926179223757224733L;
  private static final Logger LOG = Logger.getLogger(FreshMsgReader.class);

  protected void loadInfo() {
    this.conf.put("meta.topic", String.valueOf(this.conf.get("meta.freshTopicName")));
    // The group is the topic name plus "_group", e.g. "fresh" becomes "fresh_group".
    this.conf.put("meta.consumer.group", String.valueOf(this.conf.get("meta.freshTopicName")) + "_group");
    this.conf.put("meta.subexpress", String.valueOf(this.conf.get("meta.freshTopicTag")));
  }
  
  public void declareOutputFields(OutputFieldsDeclarer declarer) {
    declarer.declare(new Fields("freshMsg"));
  }
}
