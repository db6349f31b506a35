package com.zenronix.common.mq;

import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;

import java.util.HashMap;
import java.util.Map;

/**
 * Replacement of the maker's common library: started RocketMQ producers, one per producer group in
 * a JVM (RocketMQ refuses a second producer of the same group in one client).
 */
public class MetaProducerFactory {
	private static final Map<String, DefaultMQProducer> PRODUCERS = new HashMap<String, DefaultMQProducer>();

	public static synchronized DefaultMQProducer mkInstance(String nameserver, String topic, String group)
			throws MQClientException {
		DefaultMQProducer producer = PRODUCERS.get(group);
		if (producer == null) {
			producer = new DefaultMQProducer(group);
			producer.setNamesrvAddr(nameserver);
			producer.setInstanceName(group);
			producer.start();
			PRODUCERS.put(group, producer);
		}
		return producer;
	}
}
