/*
 * Carries one service definition row as plain strings, with nothing parsed or checked. A formatted
 * record shows the service code as [SERVICE_CODE], for example ORDER for the example service 1001.
 * The flag fields are left uninterpreted here.
 */
package com.zenronix.lbs.calc.entity;

import java.io.Serializable;

/**
 * One service definition (PARAM_LOAD_SERVICE_DEF): where its results go and whether it takes a
 * base offer ("1").
 */
public class ServiceDefineEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	private String serviceId;
	private String serviceCode;
	private String serviceName;
	private String writeRedis;
	private String writeDB;
	private String serviceClass;
	private String need_base_offer;

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}
	public String getServiceCode() {
		return serviceCode;
	}
	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	/**
	 * The write flags are returned exactly as loaded, for example '0' in the test definitions.
	 */
	public String getWriteRedis() {
		return writeRedis;
	}
	public void setWriteRedis(String writeRedis) {
		this.writeRedis = writeRedis;
	}
	public String getWriteDB() {
		return writeDB;
	}
	public void setWriteDB(String writeDB) {
		this.writeDB = writeDB;
	}
	public String getServiceClass() {
		return serviceClass;
	}
	public void setServiceClass(String serviceClass) {
		this.serviceClass = serviceClass;
	}
	/**
	 * Text flag: per the class comment, only "1" marks a service that takes a base offer.
	 */
	public String getNeed_base_offer() {
		return need_base_offer;
	}
	public void setNeed_base_offer(String need_base_offer) {
		this.need_base_offer = need_base_offer;
	}
}
