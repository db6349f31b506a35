/*
 * Carries a pricing plan's id, pricing type and state as strings with plain getters and setters.
 * It does not implement Serializable.
 */
package com.zenronix.lbs.calc.entity;

public class PricingPlanEntity {
	private String pricingPlanId;//计费计划ID 
	private String pricingType; //计费类型,1：按包,2：按量
	private String pricingPlanState; //计费状态
	
	public String getPricingPlanId() {
		return pricingPlanId;
	}
	public void setPricingPlanId(String pricingPlanId) {
		this.pricingPlanId = pricingPlanId;
	}
	public String getPricingType() {
		return pricingType;
	}
	public void setPricingType(String pricingType) {
		this.pricingType = pricingType;
	}
	public String getPricingPlanState() {
		return pricingPlanState;
	}
	public void setPricingPlanState(String pricingPlanState) {
		this.pricingPlanState = pricingPlanState;
	}
}
