/*
 * Inserts prepared records into the database, grouped by sql code. For each group, insertBill
 * looks up the Sqlinfo and checks the statement's table parameters, which are "$name" placeholders
 * in its text. If their values differ between records, insertBillSplitTable builds one SQL text
 * per distinct set of values and runs each separately. Otherwise insertBillNoSplitTable fills the
 * placeholders from the first record and runs one batch. Any batch that throws is written through
 * Error2File with the resolved SQL, which needs the task id and path given to the constructor.
 */
package com.zenronix.lbs.calc.store;

import com.zenronix.common.db.DBManager;
import com.zenronix.common.db.entity.Sqlinfo;
import com.zenronix.lbs.calc.entity.DataPrepareEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

public class WriteToDB {
	private static Logger logger = Logger.getLogger(WriteToDB.class);

	/**
	 * Used only to name and place error files when a batch fails.
	 */
	private long taskId;
	private String path;

	public WriteToDB(long _taskId, String _path) {
		this.taskId = _taskId;
		this.path = _path;
	}

	public WriteToDB() {
	}

	/**
	 * 将批量的需要保存到数据库的数据按照sqlcode进行分类调用insertbill
	 * 
	 * @param billMap
	 */
	public void insertBillBySqlCode(
			Map<String, List<DataPrepareEntity>> billMap) {

		Set<Map.Entry<String, List<DataPrepareEntity>>> entrys = billMap
				.entrySet();
		for (Map.Entry<String, List<DataPrepareEntity>> entry : entrys) {
			String sqlCode = entry.getKey();
			List<DataPrepareEntity> billDataList = entry.getValue();

			// Catching per group keeps one failing sql code from stopping the groups after it.
			try {
				insertBill(billDataList, sqlCode);
			} catch (Exception e) {
				logger.error("write to DB SQLCODE:" + sqlCode, e);
				continue;
			}

		}

	}

	public void insertBill(List<DataPrepareEntity> settleList, String sqlCode) {
		DBManager dbm = DBManager.getInstance();

		Sqlinfo sqlinfo = dbm.getSql(sqlCode);
		// The split check below runs only when there is at least one table parameter and at least
		// two records; otherwise one SQL text is enough.
		Set<String> tableNamedParameters = sqlinfo.getTableNamedParameters();
		Set<String> namedParameters = sqlinfo.getNamedParameters();

		// 如果有分表参数
		if (tableNamedParameters.size() >= 1 && settleList.size() >= 2) {
			// 需要校验是否存在涉及不同表的需要
			boolean needSplitSql = false;
			Map<String, String> checkMap = new HashMap<String, String>();

			// Compares each record's table-parameter values with the first value seen for each
			// key, and one mismatch sets the flag. For example, values A, A, B for one key set it.
			for (DataPrepareEntity dataPrepare : settleList) {

				for (String key : tableNamedParameters) {
					String curRecordValue = dataPrepare.getParam(key);
					if (!checkMap.containsKey(key)) {
						checkMap.put(key, curRecordValue);
					} else {
						if (!curRecordValue.equals(checkMap.get(key))) {
							needSplitSql = true;
							break;
						}
					}
				}
			}

			// 分别调用插入语句
			if (needSplitSql) {
				insertBillSplitTable(settleList, sqlinfo, namedParameters,
						tableNamedParameters);
				return;
			}
		}

		insertBillNoSplitTable(settleList, sqlinfo, namedParameters,
				tableNamedParameters);

	}

	/**
	 * 处理同一个sql，并且表名参数也相同的记录对象，按照命名参数方式批量插入
	 * 
	 * @param settleList
	 * @param sql
	 * @param namedParameters
	 * @param tableNamedParameters
	 */
	private void insertBillNoSplitTable(List<DataPrepareEntity> settleList,
			Sqlinfo sql, Set<String> namedParameters,
			Set<String> tableNamedParameters) {
		String cloneSql = new String(sql.getSqlDesc());

		// 替换分表参数
		DataPrepareEntity dataPrepare0 = settleList.get(0);
		// All records share the same table values on this path, so the first record's values
		// resolve the placeholders for every row.
		for (String key : tableNamedParameters) {
			cloneSql = cloneSql.replace("$" + key,
					dataPrepare0.getParam(key));
		}

		List<Map<String, Object>> paramsList = new ArrayList<Map<String, Object>>();

		for (DataPrepareEntity dataPrepare : settleList) {
			logger.debug("*********************************DB GET MSG:"
					+ dataPrepare.getMemStruct().toString());

			Set<String> keySet = dataPrepare.getMemStruct().keySet();

			// 返回出来的数据需要用参数对象对应好
			Map<String, Object> paramMap = new HashMap<String, Object>();

			// Every declared named parameter gets an entry, with "" for any the record lacks, so
			// the batch never misses a binding. Error2File later writes the same set of names.
			for (String key : namedParameters) {
				// 防止空值参数的问题
				if (keySet.contains(key)) {
					paramMap.put(key, dataPrepare.getParam(key));
				} else {
					paramMap.put(key, "");
				}
			}

			paramsList.add(paramMap);
		}

		if (paramsList.size() > 0) {
			Map[] params = paramsList.toArray(new Map[paramsList.size()]);

			DBManager dbm = DBManager.getInstance();
			NamedParameterJdbcTemplate namedJct = dbm.getNamedJct(sql
					.getDbFlag());

			try {
				namedJct.batchUpdate(cloneSql, params);
			} catch (Exception e) {
				logger.error(" error to write DB !", e);

				// The failed rows go to a new timestamped file instead of being retried, and
				// ReStoreRecordBolt replays them.
				Error2File filehander = new Error2File(taskId, path);
				filehander.write2File(sql.getSqlCode(), cloneSql,
						namedParameters, params);
			}
		}

	}

	/**
	 * 处理同一个sql，并且表名参数不同的记录对象，按照命名参数方式批量插入
	 * 
	 * @param settleList
	 * @param sql
	 * @param namedParameters
	 * @param tableNamedParameters
	 */
	@Transactional(rollbackFor = Exception.class)
	private void insertBillSplitTable(List<DataPrepareEntity> settleList,
			Sqlinfo sql, Set<String> namedParameters,
			Set<String> tableNamedParameters) {

		// Keyed by the fully resolved SQL text, so records whose table values match share one
		// batch. For example, values A, A, B produce two entries, one with two rows and one with a
		// single row.
		Map<String, List<Map<String, Object>>> finalBatchParam = new HashMap<String, List<Map<String, Object>>>();

		DBManager dbm = DBManager.getInstance();
		NamedParameterJdbcTemplate namedJct = dbm.getNamedJct(sql
				.getDbFlag());

		for (DataPrepareEntity dataPrepare : settleList) {
			Set<String> keySet = dataPrepare.getMemStruct().keySet();

			// 返回出来的数据需要用参数对象对应好
			Map<String, Object> paramMap = new HashMap<String, Object>();

			String cloneSql = new String(sql.getSqlDesc());

			for (String key : namedParameters) {
				// 防止空值参数的问题
				if (keySet.contains(key)) {
					paramMap.put(key, dataPrepare.getParam(key));
				} else {
					paramMap.put(key, "");
				}
			}

			// 替换分表参数
			for (String key : tableNamedParameters) {
				cloneSql = cloneSql.replace("$" + key, dataPrepare
						.getParam(key));
			}

			List<Map<String, Object>> settListNow = finalBatchParam
					.get(cloneSql);
			if (settListNow == null) {
				settListNow = new ArrayList<Map<String, Object>>();
				finalBatchParam.put(cloneSql, settListNow);
			}

			settListNow.add(paramMap);

		}

		for (Map.Entry<String, List<Map<String, Object>>> entry : finalBatchParam
				.entrySet()) {
			String executeSql = entry.getKey();
			List<Map<String, Object>> executeParam = entry.getValue();

			// Groups of more than one row use batchUpdate and a single row uses a plain update; on
			// failure, both fall back to an error file.
			if (executeParam.size() > 1) {
				// List中的数组超过1个的使用批量插入命令
				Map[] executeMapArray = new Map[executeParam.size()];
				executeParam.toArray(executeMapArray);

				try {
					namedJct.batchUpdate(executeSql, executeMapArray);
				} catch (Exception e) {
					logger.error(" error to write DB !", e);

					Error2File filehander = new Error2File(taskId, path);
					filehander.write2File(sql.getSqlCode(), executeSql,
							namedParameters, executeMapArray);
				}
			} else if (executeParam.size() == 1) {
				// List中的数组只有1个的使用单条执行命令
				try {
					namedJct.update(executeSql, executeParam.get(0));
				} catch (Exception e) {
					logger.error(" error to write DB !", e);

					Error2File filehander = new Error2File(taskId, path);
					// The single row is wrapped in an array so the error file has the same format
					// as in the batch case.
					filehander.write2File(sql.getSqlCode(), executeSql,
							namedParameters, executeParam.toArray(new Map[executeParam.size()]));
				}

			}
		}

	}
}
