package com.zenronix.common.mq;

import java.io.Serializable;

/**
 * Replacement of the maker's common library: one delivered message, kept as its id and body so
 * that it crosses tasks serialized.
 */
public class MQResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Message message;

	public MQResult(String messageID, byte[] body) {
		this.message = new Message(messageID, body);
	}

	public Message getMessage() {
		return message;
	}

	public static class Message implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String messageID;
		private final byte[] body;

		Message(String messageID, byte[] body) {
			this.messageID = messageID;
			this.body = body;
		}

		public String getMessageID() {
			return messageID;
		}

		public byte[] getBody() {
			return body;
		}
	}
}
