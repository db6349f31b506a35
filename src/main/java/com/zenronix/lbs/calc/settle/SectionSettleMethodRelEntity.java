package com.zenronix.lbs.calc.settle;

import java.io.Serializable;

/**
 * One settle-method row of a pricing section. SplitCalcList turns each row into one record per
 * month.
 */
public class SectionSettleMethodRelEntity implements Serializable {
	private static final long serialVersionUID = -5603342679891663133L;
	private String pricingSectionId;
	private String settleMethodId;
	/**
	 * Must parse as an int. It is the row position at which splitting switches to taking the
	 * remainder.
	 */
	private String totalMonth;
	private String settleMethodDetailId;
	/**
	 * A 1-based month offset from the billing cycle, where 1 means the same cycle. It must parse
	 * as an int.
	 */
	private String month;
	/**
	 * Evaluated by Parser after record parameters are filled in.
	 */
	private String settleFormula;
	/**
	 * @return the pricingSectionId
	 */
	public String getPricingSectionId() {
		return pricingSectionId;
	}
	/**
	 * @param pricingSectionId the pricingSectionId to set
	 */
	public void setPricingSectionId(String pricingSectionId) {
		this.pricingSectionId = pricingSectionId;
	}
	/**
	 * @return the settleMethodId
	 */
	public String getSettleMethodId() {
		return settleMethodId;
	}
	/**
	 * @param settleMethodId the settleMethodId to set
	 */
	public void setSettleMethodId(String settleMethodId) {
		this.settleMethodId = settleMethodId;
	}
	/**
	 * @return the totalMonth
	 */
	public String getTotalMonth() {
		return totalMonth;
	}
	/**
	 * @param totalMonth the totalMonth to set
	 */
	public void setTotalMonth(String totalMonth) {
		this.totalMonth = totalMonth;
	}
	/**
	 * @return the settleMethodDetailId
	 */
	public String getSettleMethodDetailId() {
		return settleMethodDetailId;
	}
	/**
	 * @param settleMethodDetailId the settleMethodDetailId to set
	 */
	public void setSettleMethodDetailId(String settleMethodDetailId) {
		this.settleMethodDetailId = settleMethodDetailId;
	}
	/**
	 * @return the month
	 */
	public String getMonth() {
		return month;
	}
	/**
	 * @param month the month to set
	 */
	public void setMonth(String month) {
		this.month = month;
	}
	/**
	 * @return the settleFormula
	 */
	public String getSettleFormula() {
		return settleFormula;
	}
	/**
	 * @param settleFormula the settleFormula to set
	 */
	public void setSettleFormula(String settleFormula) {
		this.settleFormula = settleFormula;
	}
	
}
