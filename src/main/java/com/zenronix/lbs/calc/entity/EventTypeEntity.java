package com.zenronix.lbs.calc.entity;

import java.io.Serializable;

/**
 * One event type (PARAM_LOAD_EVENT_TYPE); eventType is its accumulation kind, 48A, 48B or 48C.
 */
public class EventTypeEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	private String eventTypeId;
	private String eventTypeName;
	private String eventType;

	public void setEventTypeId(String eventTypeId) {
		this.eventTypeId = eventTypeId;
	}
	public void setEventTypeName(String eventTypeName) {
		this.eventTypeName = eventTypeName;
	}
	public String getEventType() {
		return eventType;
	}
	public void setEventType(String eventType) {
		this.eventType = eventType;
	}
}
