package com.zenronix.common.mq;

import java.io.Serializable;

/**
 * Replacement of the maker's common library: the batch of messages one spout tuple carries.
 */
public class MetaTuple implements Serializable {
	private static final long serialVersionUID = 1L;
	private final MQResult[] msgList;

	public MetaTuple(MQResult[] msgList) {
		this.msgList = msgList;
	}

	public MQResult[] getMsgList() {
		return msgList;
	}
}
