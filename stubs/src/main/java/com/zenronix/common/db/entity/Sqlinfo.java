package com.zenronix.common.db.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement of the maker's common library: a SQL registered under a code (table SYS_SQL_INFO).
 * ":[X]" in the text is a bound parameter, "$[X]" a part of a table name put in as text.
 */
public class Sqlinfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Pattern NAMED = Pattern.compile(":(\\[[^\\]]+\\])");
	private static final Pattern TABLE_NAMED = Pattern.compile("\\$(\\[[^\\]]+\\])");

	private final String sqlCode;
	private final String sqlDesc;
	private final String dbFlag;
	private final List<SqlCol> sqlCols;
	private final Set<String> namedParameters = new LinkedHashSet<String>();
	private final Set<String> tableNamedParameters = new LinkedHashSet<String>();

	public Sqlinfo(String sqlCode, String sqlDesc, String dbFlag, List<SqlCol> sqlCols) {
		this.sqlCode = sqlCode;
		this.sqlDesc = sqlDesc;
		this.dbFlag = dbFlag;
		this.sqlCols = sqlCols;
		for (Matcher m = NAMED.matcher(sqlDesc); m.find();) {
			namedParameters.add(m.group(1));
		}
		for (Matcher m = TABLE_NAMED.matcher(sqlDesc); m.find();) {
			tableNamedParameters.add(m.group(1));
		}
	}

	public String getSqlCode() {
		return sqlCode;
	}

	public String getSqlDesc() {
		return sqlDesc;
	}

	/** Name of the DataSource bean the SQL runs on. */
	public String getDbFlag() {
		return dbFlag;
	}

	public List<SqlCol> getSqlCols() {
		return sqlCols;
	}

	public Set<String> getNamedParameters() {
		return namedParameters;
	}

	public Set<String> getTableNamedParameters() {
		return tableNamedParameters;
	}

	/**
	 * Every parameter, bound and table part, once and sorted: the field order of the store
	 * messages, which writer and reader both take from here.
	 */
	public List<String> getSortFinalParametersList() {
		Set<String> all = new TreeSet<String>(namedParameters);
		all.addAll(tableNamedParameters);
		return new ArrayList<String>(all);
	}
}
