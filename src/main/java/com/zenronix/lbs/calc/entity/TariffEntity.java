/*
 * Carries one tariff row as strings with plain getters and setters: its id and sequence, a start
 * and end reference value, the rate unit, a scaled rate value id, the tail mode and the tariff
 * type. It does not implement Serializable.
 */
package com.zenronix.lbs.calc.entity;

public class TariffEntity {
	private String tariffId; //费率ID
	private String tariffSeq;
	/**
	 * The range bounds are text, so comparing them numerically needs parsing first; as strings
	 * "100" sorts before "20".
	 */
	private String startRefValue;
	private String endRefValue;
	private String rateUnit;
	private String scaledRateValueId;
	private String tailMode;
	private String tariffType;
	
	public String getTariffId() {
		return tariffId;
	}
	public void setTariffId(String tariffId) {
		this.tariffId = tariffId;
	}
	public String getTariffSeq() {
		return tariffSeq;
	}
	public void setTariffSeq(String tariffSeq) {
		this.tariffSeq = tariffSeq;
	}
	public String getStartRefValue() {
		return startRefValue;
	}
	public void setStartRefValue(String startRefValue) {
		this.startRefValue = startRefValue;
	}
	public String getEndRefValue() {
		return endRefValue;
	}
	public void setEndRefValue(String endRefValue) {
		this.endRefValue = endRefValue;
	}
	public String getRateUnit() {
		return rateUnit;
	}
	public void setRateUnit(String rateUnit) {
		this.rateUnit = rateUnit;
	}
	public String getScaledRateValueId() {
		return scaledRateValueId;
	}
	public void setScaledRateValueId(String scaledRateValueId) {
		this.scaledRateValueId = scaledRateValueId;
	}
	public String getTailMode() {
		return tailMode;
	}
	public void setTailMode(String tailMode) {
		this.tailMode = tailMode;
	}
	public String getTariffType() {
		return tariffType;
	}
	public void setTariffType(String tariffType) {
		this.tariffType = tariffType;
	}	
	
}
