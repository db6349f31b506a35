/*
 * Carries one pricing section as strings with plain getters and setters: the strategy and section
 * ids, the priced object code, the ratable resource, the fee item, the start and end reference
 * value ids, the tariff id and a calculation priority. A second set of upper-case fields holds
 * resource name, owner code, resource type, life type and start and end values. This class never
 * derives one set from the other.
 */
package com.zenronix.lbs.calc.entity;

import java.io.Serializable;

public class SectionEntity implements Serializable {
	
	private static final long serialVersionUID = 244427418128016681L;
	private String pricingSectionId;//计费区间编号
	private String pricingType;//计费类型
	private String pricingStrategyId;//出账策略ID
	/**
	 * A code such as "[Fee]" has the bracketed form that DataPrepareEntity.replaceParam picks out
	 * of an expression.
	 */
	private String pricingRefObjectCode;//计费对象，示例如：[Fee]
	private String measureDomain;//取值:怎么用,后台处理
	private String conditionId;//约束条件id
	private String ratableResourceId;//计费项
	/**
	 * Held as text, so ordering sections by it as strings puts "10" before "9" unless it is parsed
	 * first.
	 */
	private String calcPriority;//计算优先级
	private String acctItemTypeId;//费用项，FEE_PRICING_ACCTITEM_FAVO.PRICING_ACCTITEM_FAVO_ID
	private String startRefValueId;//起始参考值
	private String endRefValueId;//截至参考值
	private String tariffId;//费率,FEE_PRICING_SECTION.TARIFF_ID
	
	/**
	 * These fields keep their upper-case names in the accessors, so under JavaBeans naming the
	 * property stays RATABLE_RESOURCE_NAME and so on, since a name that starts with two capitals
	 * is not lower-cased.
	 */
	private String RATABLE_RESOURCE_NAME;
	private String OWNER_REF_CODE;
	private String RATABLE_RESOURCE_TYPE;
	private String LIFE_TYPE;
	private String START_VALUE;
	private String END_VALUE;
	
	public String getRATABLE_RESOURCE_NAME() {
		return RATABLE_RESOURCE_NAME;
	}

	/**
	 * Assigns without this, which works only because the parameter name differs from the field by
	 * its first letter. Renaming the parameter to match the field would make the assignment write
	 * to the parameter itself.
	 */
	public void setRATABLE_RESOURCE_NAME(String rATABLE_RESOURCE_NAME) {
		RATABLE_RESOURCE_NAME = rATABLE_RESOURCE_NAME;
	}

	public String getOWNER_REF_CODE() {
		return OWNER_REF_CODE;
	}

	public void setOWNER_REF_CODE(String oWNER_REF_CODE) {
		OWNER_REF_CODE = oWNER_REF_CODE;
	}

	public String getRATABLE_RESOURCE_TYPE() {
		return RATABLE_RESOURCE_TYPE;
	}

	public void setRATABLE_RESOURCE_TYPE(String rATABLE_RESOURCE_TYPE) {
		RATABLE_RESOURCE_TYPE = rATABLE_RESOURCE_TYPE;
	}

	public String getLIFE_TYPE() {
		return LIFE_TYPE;
	}

	public void setLIFE_TYPE(String lIFE_TYPE) {
		LIFE_TYPE = lIFE_TYPE;
	}

	public String getSTART_VALUE() {
		return START_VALUE;
	}

	public void setSTART_VALUE(String sTART_VALUE) {
		START_VALUE = sTART_VALUE;
	}

	public String getEND_VALUE() {
		return END_VALUE;
	}

	public void setEND_VALUE(String eND_VALUE) {
		END_VALUE = eND_VALUE;
	}

	public String getPricingSectionId() {
		return pricingSectionId;
	}

	public void setPricingSectionId(String pricingSectionId) {
		this.pricingSectionId = pricingSectionId;
	}

	public String getPricingType() {
		return pricingType;
	}

	public void setPricingType(String pricingType) {
		this.pricingType = pricingType;
	}

	public String getPricingStrategyId() {
		return pricingStrategyId;
	}

	public void setPricingStrategyId(String pricingStrategyId) {
		this.pricingStrategyId = pricingStrategyId;
	}

	public String getPricingRefObjectCode() {
		return pricingRefObjectCode;
	}

	public void setPricingRefObjectCode(String pricingRefObjectCode) {
		this.pricingRefObjectCode = pricingRefObjectCode;
	}

	public String getMeasureDomain() {
		return measureDomain;
	}

	public void setMeasureDomain(String measureDomain) {
		this.measureDomain = measureDomain;
	}

	public String getConditionId() {
		return conditionId;
	}

	public void setConditionId(String conditionId) {
		this.conditionId = conditionId;
	}

	public String getRatableResourceId() {
		return ratableResourceId;
	}

	public void setRatableResourceId(String ratableResourceId) {
		this.ratableResourceId = ratableResourceId;
	}

	public String getCalcPriority() {
		return calcPriority;
	}

	public void setCalcPriority(String calcPriority) {
		this.calcPriority = calcPriority;
	}

	public String getAcctItemTypeId() {
		return acctItemTypeId;
	}

	public void setAcctItemTypeId(String acctItemTypeId) {
		this.acctItemTypeId = acctItemTypeId;
	}

	public String getStartRefValueId() {
		return startRefValueId;
	}

	public void setStartRefValueId(String startRefValueId) {
		this.startRefValueId = startRefValueId;
	}

	public String getEndRefValueId() {
		return endRefValueId;
	}

	public void setEndRefValueId(String endRefValueId) {
		this.endRefValueId = endRefValueId;
	}

	public String getTariffId() {
		return tariffId;
	}

	public void setTariffId(String tariffId) {
		this.tariffId = tariffId;
	}
	
}
