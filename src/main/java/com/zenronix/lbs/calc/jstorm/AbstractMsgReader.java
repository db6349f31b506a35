/*
 * Bridges RocketMQ delivery threads and the Storm spout thread through an unbounded queue. The
 * consumer's listener wraps each delivered batch into one MetaTuple and queues it. Each nextTuple
 * call then takes at most one tuple and emits it. open must run first: it copies the conf, creates
 * the queue, lets the subclass add its meta.* keys, and only then reads them to build and start
 * the consumer. close shuts the consumer down.
 */
package com.zenronix.lbs.calc.jstorm;

import backtype.storm.spout.SpoutOutputCollector;
import backtype.storm.task.TopologyContext;
import backtype.storm.topology.base.BaseRichSpout;
import backtype.storm.tuple.Values;

import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.common.consumer.ConsumeFromWhere;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.zenronix.common.mq.MQResult;
import com.zenronix.common.mq.MetaTuple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Base spout of the readers: a RocketMQ push consumer of meta.topic / meta.subexpress in group
 * meta.consumer.group on meta.nameserver, which the reader's loadInfo maps from its own keys. Each
 * delivered batch is emitted as one MetaTuple.
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractMsgReader extends BaseRichSpout {
  private static final long serialVersionUID = 1L;
  private static final Logger LOG = Logger.getLogger(AbstractMsgReader.class);

  /** A copy of the storm conf, into which loadInfo puts the meta.* keys. */
  protected Map conf;
  private transient SpoutOutputCollector collector;
  private transient LinkedBlockingQueue<MetaTuple> queue;
  private transient DefaultMQPushConsumer consumer;

  protected abstract void loadInfo();

  @SuppressWarnings("unchecked")
  public void open(Map stormConf, TopologyContext context, SpoutOutputCollector collector) {
    // Copied so that loadInfo can add the meta.* keys without writing into the map Storm passed
    // in.
    this.conf = new HashMap(stormConf);
    this.collector = collector;
    // Created before the listener is registered, because consumer threads start offering into it
    // as soon as start runs.
    this.queue = new LinkedBlockingQueue<MetaTuple>();
    // Must come before the meta.* reads below, which would otherwise return null.
    loadInfo();
    String topic = (String) conf.get("meta.topic");
    try {
      consumer = new DefaultMQPushConsumer((String) conf.get("meta.consumer.group"));
      consumer.setNamesrvAddr((String) conf.get("meta.nameserver"));
      // one client per task, so that several tasks of a group can run in one JVM
      consumer.setInstanceName(topic + "_" + context.getThisTaskId());
      // A group with no stored offset starts from the oldest message the broker still holds.
      consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
      consumer.subscribe(topic, (String) conf.get("meta.subexpress"));
      consumer.registerMessageListener(new MessageListenerConcurrently() {
        public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext ctx) {
          // The batch keeps delivery order, and each entry pairs a message id with its body.
          MQResult[] batch = new MQResult[msgs.size()];
          for (int i = 0; i < batch.length; i++) {
            batch[i] = new MQResult(msgs.get(i).getMsgId(), msgs.get(i).getBody());
          }
          // The queue is unbounded, so offer never refuses. Returning success here acknowledges
          // the batch to the broker before the spout has emitted it.
          queue.offer(new MetaTuple(batch));
          return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        }
      });
      consumer.start();
      LOG.info("reader of topic " + topic + " started");
    } catch (Exception e) {
      // Any setup failure aborts open, naming the topic in the message.
      throw new RuntimeException("reader of topic " + topic + " failed to start", e);
    }
  }

  public void nextTuple() {
    try {
      // The 10 ms wait keeps nextTuple from holding the spout thread long when nothing has
      // arrived.
      MetaTuple metaTuple = queue.poll(10, TimeUnit.MILLISECONDS);
      if (metaTuple != null) {
        // Emitted without a message id, so Storm neither tracks this tuple nor asks for its
        // replay.
        collector.emit(new Values(metaTuple));
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag so that Storm can still see the interruption.
      Thread.currentThread().interrupt();
    }
  }

  public void close() {
    // The consumer is null if open never ran or failed before creating it.
    if (consumer != null) {
      consumer.shutdown();
    }
  }
}
