/*
 * Holds one strategy row as strings. Only strategyId can be read back; the rule, the event type
 * and the validity dates are only set.
 */
package com.zenronix.lbs.calc.entity;

import java.io.Serializable;

/**
 * One pricing strategy of a plan for an event type (PARAM_LOAD_STRATEGY).
 */
public class StrategyEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	private String pricingRuleId;
	private String strategyId;
	private String eventTypeId;
	/**
	 * Dates stay as unparsed text.
	 */
	private String effDate;
	private String expDate;

	public void setPricingRuleId(String pricingRuleId) {
		this.pricingRuleId = pricingRuleId;
	}
	public String getStrategyId() {
		return strategyId;
	}
	public void setStrategyId(String strategyId) {
		this.strategyId = strategyId;
	}
	public void setEventTypeId(String eventTypeId) {
		this.eventTypeId = eventTypeId;
	}
	public void setEffDate(String effDate) {
		this.effDate = effDate;
	}
	public void setExpDate(String expDate) {
		this.expDate = expDate;
	}
}
