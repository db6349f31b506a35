/*
 * Holds one comparison of a section condition as strings with plain getters and setters: a left
 * formula, the operators and a right formula, plus a condition id and a group id with a sequence
 * within that group.
 */
package com.zenronix.lbs.calc.entity;

import java.io.Serializable;

public class SectionConditionEntity implements Serializable {
	
	private static final long serialVersionUID = -3330673738139450096L;
	private String leftFormula;
	private String comOperators;
	private String rightFormula;
	/**
	 * Both group fields are strings, so sorting by groupSeq as text puts "10" before "9" unless
	 * the caller parses it first.
	 */
	private String groupId;
	private String groupSeq;
	
	private String conditionId;

	public String getLeftFormula() {
		return leftFormula;
	}

	public void setLeftFormula(String leftFormula) {
		this.leftFormula = leftFormula;
	}

	public String getComOperators() {
		return comOperators;
	}

	public void setComOperators(String comOperators) {
		this.comOperators = comOperators;
	}

	public String getRightFormula() {
		return rightFormula;
	}

	public void setRightFormula(String rightFormula) {
		this.rightFormula = rightFormula;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupSeq() {
		return groupSeq;
	}

	public void setGroupSeq(String groupSeq) {
		this.groupSeq = groupSeq;
	}

	public String getConditionId() {
		return conditionId;
	}

	public void setConditionId(String conditionId) {
		this.conditionId = conditionId;
	}
	
	
}
