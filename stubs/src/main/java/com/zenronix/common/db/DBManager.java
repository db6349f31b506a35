package com.zenronix.common.db;

import com.zenronix.common.db.entity.SqlCol;
import com.zenronix.common.db.entity.Sqlinfo;
import com.zenronix.common.util.LBSException;
import com.zenronix.common.util.SpringBeanUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Replacement of the maker's common library: runs SQL registered under a code in the tables
 * SYS_SQL_INFO and SYS_SQL_COL of the "db_default" database. Registered SQL is cached until the
 * cache (getSqlmap) is cleared.
 */
public class DBManager {
	private static final String DEFAULT_DB = "db_default";
	private static final DBManager INSTANCE = new DBManager();

	private final HashMap<String, Sqlinfo> sqlmap = new HashMap<String, Sqlinfo>();
	private final Map<String, NamedParameterJdbcTemplate> templates = new HashMap<String, NamedParameterJdbcTemplate>();

	public static DBManager getInstance() {
		return INSTANCE;
	}

	public HashMap<String, Sqlinfo> getSqlmap() {
		return sqlmap;
	}

	/** The registered SQL of a code, or null when none is registered. */
	public Sqlinfo getSql(String sqlCode) {
		synchronized (sqlmap) {
			Sqlinfo sqlinfo = sqlmap.get(sqlCode);
			if (sqlinfo != null) {
				return sqlinfo;
			}
			NamedParameterJdbcTemplate jct = getNamedJct(DEFAULT_DB);
			Map<String, String> code = new HashMap<String, String>();
			code.put("code", sqlCode);
			List<String[]> info = jct.query("SELECT SQL_DESC, DB_FLAG FROM SYS_SQL_INFO WHERE SQL_CODE = :code", code, ROWS);
			if (info.isEmpty()) {
				return null;
			}
			List<SqlCol> cols = new ArrayList<SqlCol>();
			for (String[] col : jct.query("SELECT COL_CODE, COL_NO, IS_MEMORY, DEFAULT_VALUE FROM SYS_SQL_COL"
					+ " WHERE SQL_CODE = :code ORDER BY COL_NO", code, ROWS)) {
				cols.add(new SqlCol(col[0], col[1], col[2], col[3]));
			}
			sqlinfo = new Sqlinfo(sqlCode, info.get(0)[0], info.get(0)[1], cols);
			sqlmap.put(sqlCode, sqlinfo);
			return sqlinfo;
		}
	}

	/**
	 * Rows of a registered query as text. ":[X]" is bound to the value of "[X]" in params (null when
	 * absent), "$[X]" is replaced by that value.
	 */
	public List<String[]> getListBySqlCodeNamedSql(String sqlCode, Map<String, String> params) throws LBSException {
		Sqlinfo sqlinfo = getSql(sqlCode);
		if (sqlinfo == null) {
			throw new LBSException("sql code [" + sqlCode + "] is not registered");
		}
		String sql = sqlinfo.getSqlDesc();
		for (String key : sqlinfo.getTableNamedParameters()) {
			sql = sql.replace("$" + key, String.valueOf(params.get(key)));
		}
		MapSqlParameterSource source = new MapSqlParameterSource();
		for (String key : sqlinfo.getNamedParameters()) {
			source.addValue(key, params.get(key));
		}
		try {
			return getNamedJct(sqlinfo.getDbFlag()).query(sql, source, ROWS);
		} catch (RuntimeException e) {
			throw new LBSException("sql code [" + sqlCode + "] failed: " + e.getMessage(), e);
		}
	}

	/** A template on the DataSource bean of that name. */
	public synchronized NamedParameterJdbcTemplate getNamedJct(String dbFlag) {
		NamedParameterJdbcTemplate jct = templates.get(dbFlag);
		if (jct == null) {
			jct = new NamedParameterJdbcTemplate((DataSource) SpringBeanUtil.getBean(dbFlag));
			templates.put(dbFlag, jct);
		}
		return jct;
	}

	private static final RowMapper<String[]> ROWS = new RowMapper<String[]>() {
		public String[] mapRow(ResultSet rs, int rowNum) throws SQLException {
			String[] row = new String[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				row[i] = rs.getString(i + 1);
			}
			return row;
		}
	};
}
