/*
 * Saves a batch of rows that failed to reach the database into a plain-text file so the rows can
 * be replayed later. The constructor makes sure the target directory exists. Each write2File call
 * then creates a new file named from the current time, the task id and the sql code. It writes the
 * SQL, the parameter names, the row count and one line of values per row. The markers and
 * separators written here are exactly what ReStoreRecordBolt.restoreFromFile parses, so the two
 * must change together.
 */
package com.zenronix.lbs.calc.store;

import com.zenronix.common.util.DateUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class Error2File {

	private static Logger logger = Logger.getLogger(Error2File.class);
	private long taskId;
	private String path;

	public Error2File(long _taskId, String _path) {
		this.taskId = _taskId;
		this.path = _path;
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	public void write2File(String sqlCode, String sql,
			Set<String> namedParameters, Map<String, Object>[] params) {

		String curTime = DateUtil.sysDateyyyyMMddhhmmssSSS();

		// Starting the name with the timestamp lets ReStoreRecordBolt select files by time range
		// from their first 17 characters. The task id keeps names from parallel bolt tasks apart.
		File errorFile = new File(path + "/" + curTime + "_" + taskId + "_"
				+ sqlCode);
		logger.info("start to write error record to file " + errorFile);

		BufferedWriter writer = null;
		try {
			if (!errorFile.exists()) {
				errorFile.createNewFile();
			}

			writer = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(errorFile),
							"UTF-8"));

			// The name order is fixed once here and reused for the header and for every values
			// line. A value's position therefore matches its name's position, which restore relies
			// on when it maps values back by position.
			String[] namedParamArray = namedParameters.toArray(new String[0]);

			writer.write("sql:\r\n" + sql + "\r\n");
			writer.write("#END_SQL#\r\n");

			writer.write("param:\r\n");

			int i = 0;
			for (String key : namedParamArray) {
				if (i > 0) {
					writer.write(","+key);
				} else {
					writer.write(key);
				}
				i++;
			}
			writer.write("\r\n");

			writer.write("size:\r\n" + params.length + "\r\n");
			writer.write("values:\r\n");
			for (Map<String, Object> param : params) {
				i = 0;
				String sqlLog = new String(sql);
				for (String key : namedParamArray) {
					String value = (String) param.get(key);
					// a null is written as an empty value, as WriteToDB binds a missing one
					if (value == null) {
						value = "";
					}
					if (i > 0) {
						writer.write("^"+value);
					} else {
						writer.write(value);
					}
					i++;
					
					// This substitution is only for the log line: ":key" becomes the quoted value
					// and "$key" the bare value. For example, key id with value 7 turns ":id" into
					// "'7'".
					sqlLog = sqlLog.replace(":"+key, "'"+value+"'").replace("$"+key, value);
					
				}
				logger.info("after replace SQL:"+sqlLog);
				writer.write("\r\n");
			}
			writer.flush();
			writer.close();
		} catch (IOException e) {
			logger.error("error to write error record to file " + errorFile, e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		logger.info("end to write error record to file " + errorFile);
	}

	public static void main(String[] args) {

	}

}
