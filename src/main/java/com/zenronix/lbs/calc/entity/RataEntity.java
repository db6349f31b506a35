/*
 * Holds one ratable resource row as strings from a parameter load. Only the code and
 * owner_ref_code can be read back, and those two are what the Redis key needs. For example, code
 * RR_CHANNEL_CAP with owner R01 gives RR_CHANNEL_CAP:R01.
 */
package com.zenronix.lbs.calc.entity;

import java.io.Serializable;

/**
 * One ratable resource (PARAM_LOAD_RATA_OBJ): a running value per owner, kept in Redis under
 * code:owner value, the owner taken from the parameter owner_ref_code.
 */
public class RataEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	private String ratable_resource_code;
	private String ratable_resource_name;
	/**
	 * This is the name of a record parameter, not an owner value.
	 */
	private String owner_ref_code;
	private String ratable_resource_type;
	private String life_type;
	/**
	 * Start and end values stay unparsed text, and nothing here bounds the running value by them.
	 */
	private String start_value;
	private String end_value;

	public String getRatable_resource_code() {
		return ratable_resource_code;
	}
	public void setRatable_resource_code(String ratable_resource_code) {
		this.ratable_resource_code = ratable_resource_code;
	}
	public void setRatable_resource_name(String ratable_resource_name) {
		this.ratable_resource_name = ratable_resource_name;
	}
	public String getOwner_ref_code() {
		return owner_ref_code;
	}
	public void setOwner_ref_code(String owner_ref_code) {
		this.owner_ref_code = owner_ref_code;
	}
	public void setRatable_resource_type(String ratable_resource_type) {
		this.ratable_resource_type = ratable_resource_type;
	}
	public void setLife_type(String life_type) {
		this.life_type = life_type;
	}
	public void setStart_value(String start_value) {
		this.start_value = start_value;
	}
	public void setEnd_value(String end_value) {
		this.end_value = end_value;
	}
}
