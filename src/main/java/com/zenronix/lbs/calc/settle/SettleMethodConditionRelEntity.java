/*
 * One settlement-condition row. For a settlement method, it holds a left formula, an operator and
 * a right formula that SettleCondition compares, plus a group id that ties rows together and a
 * name that is reported when the row fails.
 */
package com.zenronix.lbs.calc.settle;

import java.io.Serializable;

/**
 * <p><b>文件名称</b>:SettleMethodConditionRelEntity.java </p>
 * <p><b>文件描述</b>:清算条件关系表</p>
 */
public class SettleMethodConditionRelEntity implements Serializable
{
	/**
	 * 序列化ID
	 */
	private static final long serialVersionUID = 5823519563009832338L;
	// 对应于清算套餐
	private String settleMethodId;
	// 对应于清分条件套餐关系记录ID
	private String settleConditionId;
	/**
	 * Rows that share a method id and this group id must all hold together; different groups are
	 * alternatives to each other.
	 */
	private String groupId;
	/**
	 * Appended to the record's [REASON] parameter when this row's comparison fails.
	 */
	private String settleConditionName;
	/**
	 * May contain parameter placeholders, which are replaced from the record before any arithmetic
	 * is evaluated.
	 */
	private String leftFormula;
	/**
	 * Comparison operator that CompareUtil applies between the two evaluated sides.
	 */
	private String opt;
	/**
	 * Substituted and evaluated the same way as the left formula.
	 */
	private String rightFormula;
	private String state;

	public String getSettleMethodId()
	{
		return this.settleMethodId;
	}

	public void setSettleMethodId(String settleMethodId)
	{
		this.settleMethodId = settleMethodId;
	}

	public String getSettleConditionId()
	{
		return this.settleConditionId;
	}

	public void setSettleConditionId(String settleConditionId)
	{
		this.settleConditionId = settleConditionId;
	}

	public String getGroupId()
	{
		return this.groupId;
	}

	public void setGroupId(String groupId)
	{
		this.groupId = groupId;
	}

	public String getSettleConditionName()
	{
		return this.settleConditionName;
	}

	public void setSettleConditionName(String settleConditionName)
	{
		this.settleConditionName = settleConditionName;
	}

	public String getLeftFormula()
	{
		return this.leftFormula;
	}

	public void setLeftFormula(String leftFormula)
	{
		this.leftFormula = leftFormula;
	}

	public String getOpt()
	{
		return this.opt;
	}

	public void setOpt(String opt)
	{
		this.opt = opt;
	}

	public String getRightFormula()
	{
		return this.rightFormula;
	}

	public void setRightFormula(String rightFormula)
	{
		this.rightFormula = rightFormula;
	}

	/**
	 * @return the state
	 */
	public String getState() {
		return state;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(String state) {
		this.state = state;
	}
}
