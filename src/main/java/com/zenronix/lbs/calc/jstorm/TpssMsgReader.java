/*
 * Points a message-reading spout at the tpss topic by overwriting the generic topic, group and
 * subscription keys in the conf map; tuples carry one field, pssMsgTuple.
 */
package com.zenronix.lbs.calc.jstorm;

import backtype.storm.topology.OutputFieldsDeclarer;
import backtype.storm.tuple.Fields;

public class TpssMsgReader extends AbstractMsgReader {
  private static final long serialVersionUID = 7926179223757224733L;

  @Override
  protected void loadInfo() {
    this.conf.put("meta.topic", String.valueOf(this.conf.get("meta.tpssTopicName")));
    // The group name is the topic name with "_group" appended, e.g. "t" gives "t_group".
    this.conf.put("meta.consumer.group",
        String.valueOf(this.conf.get("meta.tpssTopicName")) + "_group");
    this.conf.put("meta.subexpress", String.valueOf(this.conf.get("meta.tpssTopicTag")));
  }



  @Override
  public void declareOutputFields(OutputFieldsDeclarer declarer) {
    declarer.declare(new Fields("pssMsgTuple"));
  }
}
