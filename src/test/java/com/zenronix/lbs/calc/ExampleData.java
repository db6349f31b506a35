package com.zenronix.lbs.calc;

import com.zenronix.common.db.DBManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.jdbc.core.JdbcOperations;

/**
 * Loads the schema and the example parameters of conf/ into the database of the Spring context, as
 * bin/start-services.sh and the README do; tests run from bin/.
 */
public class ExampleData {
	public static void load() throws Exception {
		for (String file : new String[] { "../conf/lbs_calc.sql", "../conf/example_data.sql" }) {
			String text = new String(Files.readAllBytes(Paths.get(file)), "UTF-8").replaceAll("(?m)^--.*$", "");
			for (String statement : text.split(";\\s*\n")) {
				if (statement.trim().length() > 0) {
					sql(statement);
				}
			}
		}
		DBManager.getInstance().getSqlmap().clear();
	}

	public static void sql(String statement) {
		jdbc().execute(statement);
	}

	public static JdbcOperations jdbc() {
		return DBManager.getInstance().getNamedJct("db_default").getJdbcOperations();
	}
}
