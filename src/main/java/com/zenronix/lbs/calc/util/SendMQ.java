/*
 * Sends one string as a RocketMQ message whose body is the string's UTF-8 bytes, with the topic
 * and tag given by the caller. Any exception from encoding or sending reaches the caller, and
 * CalcResultHandler wraps it in LBSException.
 */
package com.zenronix.lbs.calc.util;

import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.common.message.Message;
import com.zenronix.lbs.calc.pricing.PricingBolt;

import org.apache.log4j.Logger;

/**
 *	发送MQ客户端
 */
public class SendMQ {

	private static Logger logger = Logger.getLogger(PricingBolt.class);

	public static void sendMsg(DefaultMQProducer m_producer,String topicName,
			String tag, String sendmsg) throws Exception {
		logger.debug("send msg:" + sendmsg);
		Message msg = new Message();
		msg.setTopic(topicName);
		msg.setBody(sendmsg.getBytes("UTF-8"));
		msg.setTags(tag);
		
		// The returned send result is not inspected, so only an exception signals failure.
		m_producer.send(msg);
		
	}
	
}
