/*
 * Binds a pricing rule to an object for a validity window, all as strings with plain getters and
 * setters. objectType says which kind of package objectId refers to, and effDate and expDate bound
 * when the binding holds.
 */
package com.zenronix.lbs.calc.entity;

import java.io.Serializable;

public class PricingRuleInstanceEntity implements Serializable {
	
	private static final long serialVersionUID = -1307429393912180794L;
	
	private String ruleInstanceId; //规则实例ID
	private String objectType; //对象类型,1:企业产品包；2：个人产品包
	private String objectId; //与对象类型对应的ID 
	private String pricingRuleId; //出账策略ID
	private String pricingPlanId; //计费计划ID，仅TPSS使用
	/**
	 * The form is fixed width with the most significant part first, so two complete values compare
	 * in time order as plain strings with compareTo.
	 */
	private String effDate; //生效时间:格式为：YYYYMMDDHHMMSS
	private String expDate; //失效时间:格式为：YYYYMMDDHHMMSS，可以为空，为空时表示无失效时间
	/**
	 * The snake_case field name carries into the accessors, so the bean property is
	 * tpss_service_type rather than a camel-case name.
	 */
	private String tpss_service_type; //TPSS服务类型，仅TPSS使用
	public String getTpss_service_type() {
		return tpss_service_type;
	}
	public void setTpss_service_type(String tpss_service_type) {
		this.tpss_service_type = tpss_service_type;
	}
	public String getPricingPlanId() {
		return pricingPlanId;
	}
	public void setPricingPlanId(String pricingPlanId) {
		this.pricingPlanId = pricingPlanId;
	}
	public String getRuleInstanceId() {
		return ruleInstanceId;
	}
	public void setRuleInstanceId(String ruleInstanceId) {
		this.ruleInstanceId = ruleInstanceId;
	}
	public String getObjectType() {
		return objectType;
	}
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}
	public String getObjectId() {
		return objectId;
	}
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
	public String getPricingRuleId() {
		return pricingRuleId;
	}
	public void setPricingRuleId(String pricingRuleId) {
		this.pricingRuleId = pricingRuleId;
	}
	public String getEffDate() {
		return effDate;
	}
	public void setEffDate(String effDate) {
		this.effDate = effDate;
	}
	public String getExpDate() {
		return expDate;
	}
	public void setExpDate(String expDate) {
		this.expDate = expDate;
	}
	
}
