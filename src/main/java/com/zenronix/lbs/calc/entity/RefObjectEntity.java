/*
 * Holds a reference object's refObjectCode, sqlCode, objType, dataGetType and referenceObjectKey
 * as strings with plain getters and setters. No field is checked or defaulted, so each stays null
 * until set.
 */
package com.zenronix.lbs.calc.entity;

import java.io.Serializable;

public class RefObjectEntity implements Serializable {
	
	private static final long serialVersionUID = 6981912168479022864L;
	private String refObjectCode;
	private String sqlCode;
	/**
	 * The type codes are held as text, so a caller testing them must compare against strings such
	 * as "2", not ints.
	 */
	private String objType;//外部对象参数类型。主要是在外部调用时需要传入的参数
	//取值包含：类型包括：产品下的所有参数（0），指定用户的约束（1），查询条件，目标SQL中形如“:[Q1]”（2），普通对象类型（3）。
	private String dataGetType;//数据获取方式
	private String referenceObjectKey;
	public String getObjType() {
		return objType;
	}
	public void setObjType(String objType) {
		this.objType = objType;
	}
	public String getDataGetType() {
		return dataGetType;
	}
	public void setDataGetType(String dataGetType) {
		this.dataGetType = dataGetType;
	}
	public String getRefObjectCode() {
		return refObjectCode;
	}
	public void setRefObjectCode(String refObjectCode) {
		this.refObjectCode = refObjectCode;
	}
	public String getSqlCode() {
		return sqlCode;
	}
	public void setSqlCode(String sqlCode) {
		this.sqlCode = sqlCode;
	}
	public String getReferenceObjectKey() {
		return referenceObjectKey;
	}
	public void setReferenceObjectKey(String referenceObjectKey) {
		this.referenceObjectKey = referenceObjectKey;
	}
	
	

}
