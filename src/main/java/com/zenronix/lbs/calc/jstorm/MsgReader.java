/*
 * Points a message-reading spout at the msg topic by overwriting the generic topic keys in the
 * conf map, and emits tuples with one field, pssMsgTuple.
 */
package com.zenronix.lbs.calc.jstorm;

import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.tuple.Fields;

public class MsgReader extends AbstractMsgReader {
  private static final long serialVersionUID = 7926179223757224733L;

  protected void loadInfo() {
    this.conf.put("meta.topic", String.valueOf(this.conf.get("meta.msgTopicName")));
    // A topic named "m" yields the consumer group "m_group".
    this.conf.put("meta.consumer.group", String.valueOf(this.conf.get("meta.msgTopicName")) + "_group");
    this.conf.put("meta.subexpress", String.valueOf(this.conf.get("meta.msgTopicTag")));
  }
  

  public void declareOutputFields(OutputFieldsDeclarer declarer) {
    declarer.declare(new Fields("pssMsgTuple"));
  }
}
