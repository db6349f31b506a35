package com.zenronix.lbs.calc.settle;

import java.io.Serializable;

/**
 * Serializable holder for a SQL text keyed by sqlCode, with its name and latnId. It has no logic
 * beyond the accessors.
 */
public class SqlCodeEntity implements Serializable
{
	/**
	 * seiralVersionUID
	 */
	private static final long serialVersionUID = -7433550273799146457L;
	private String sqlCode;

	private String sqlText;

	private String sqlCodeName;

	private String latnId;

	/**
	 * @return the sqlCode
	 */
	public String getSqlCode()
	{
		return sqlCode;
	}

	/**
	 * @param sqlCode the sqlCode to set
	 */
	public void setSqlCode(String sqlCode)
	{
		this.sqlCode = sqlCode;
	}

	/**
	 * @return the sqlText
	 */
	public String getSqlText()
	{
		return sqlText;
	}

	/**
	 * @param sqlText the sqlText to set
	 */
	public void setSqlText(String sqlText)
	{
		this.sqlText = sqlText;
	}

	/**
	 * @return the sqlCodeName
	 */
	public String getSqlCodeName()
	{
		return sqlCodeName;
	}

	/**
	 * @param sqlCodeName the sqlCodeName to set
	 */
	public void setSqlCodeName(String sqlCodeName)
	{
		this.sqlCodeName = sqlCodeName;
	}

	/**
	 * @return the latnId
	 */
	public String getLatnId()
	{
		return latnId;
	}

	/**
	 * @param latnId the latnId to set
	 */
	public void setLatnId(String latnId)
	{
		this.latnId = latnId;
	}
	
}
