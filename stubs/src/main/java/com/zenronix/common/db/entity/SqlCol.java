package com.zenronix.common.db.entity;

import java.io.Serializable;

/**
 * Replacement of the maker's common library: one output column of a registered SQL
 * (table SYS_SQL_COL).
 */
public class SqlCol implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String colCode;
	/** Index of the column in a result row, from 0. */
	private final String colNo;
	/** "1" when the value is kept in the caller's parameters. */
	private final String isMerroy;
	private final String defaultValue;

	public SqlCol(String colCode, String colNo, String isMerroy, String defaultValue) {
		this.colCode = colCode;
		this.colNo = colNo;
		this.isMerroy = isMerroy;
		this.defaultValue = defaultValue;
	}

	public String getColCode() {
		return colCode;
	}

	public String getColNo() {
		return colNo;
	}

	public String getIsMerroy() {
		return isMerroy;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
}
