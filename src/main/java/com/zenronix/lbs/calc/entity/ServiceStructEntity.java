/*
 * Holds one column entry of a service structure as strings with plain getters and setters: the
 * service id, column number, code and name, a needEnhance flag and an expressValue.
 */
package com.zenronix.lbs.calc.entity;

import java.io.Serializable;

/**
 * 对应  sys_lbs_service_struct
 */
public class ServiceStructEntity implements Serializable {
	
	private static final long serialVersionUID = 1857247895502980392L;
	private String serviceId;
	private String colNo;
	private String colCode;
	private String colName;
	/**
	 * A string flag with no default here, so it stays null until set, and callers must handle null
	 * as well as its set values.
	 */
	private String needEnhance;
	private String expressValue;
	
	public String getExpressValue() {
		return expressValue;
	}
	public void setExpressValue(String expressValue) {
		this.expressValue = expressValue;
	}
	public String getNeedEnhance() {
		return needEnhance;
	}
	public void setNeedEnhance(String needEnhance) {
		this.needEnhance = needEnhance;
	}
	public String getServiceId() {
		return serviceId;
	}
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}
	public String getColNo() {
		return colNo;
	}
	public void setColNo(String colNo) {
		this.colNo = colNo;
	}
	public String getColCode() {
		return colCode;
	}
	public void setColCode(String colCode) {
		this.colCode = colCode;
	}
	public String getColName() {
		return colName;
	}
	public void setColName(String colName) {
		this.colName = colName;
	}
	
	

}
