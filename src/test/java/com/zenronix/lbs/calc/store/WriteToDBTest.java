/*
 * Tests that WriteToDB resolves the $[MONTH] table name per record, splits one batch of a SQL code
 * into per-table inserts, and writes a refused batch to an error file. The same file is then
 * restored by ReStoreRecordBolt once the table exists. setUp registers the insert once, and the
 * month tables are recreated before every test so that rows never carry over.
 */
package com.zenronix.lbs.calc.store;

import static org.junit.Assert.assertEquals;

import com.zenronix.lbs.calc.ExampleData;
import com.zenronix.lbs.calc.entity.DataPrepareEntity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A batch of SQL code T_WTDB_INS, whose table name carries $[MONTH]. */
public class WriteToDBTest {
	@BeforeClass
	public static void setUp() throws Exception {
		ExampleData.load();
		// As in DBManager, $[MONTH] is replaced by the record's text value, while :[ID] and :[VAL]
		// are bound as parameters.
		ExampleData.sql("INSERT INTO SYS_SQL_INFO (SQL_CODE, SQL_DESC) VALUES ('T_WTDB_INS',"
				+ " 'INSERT INTO T_WTDB_$[MONTH] (ID, VAL) VALUES (:[ID], :[VAL])')");
	}

	@Before
	public void createTables() {
		for (String month : new String[] { "201801", "201802" }) {
			ExampleData.sql("DROP TABLE IF EXISTS T_WTDB_" + month);
			ExampleData.sql("CREATE TABLE T_WTDB_" + month + " (ID VARCHAR(8), VAL VARCHAR(8))");
		}
	}

	private static DataPrepareEntity record(String id, String month) {
		DataPrepareEntity d = new DataPrepareEntity();
		d.addParam("[ID]", id);
		d.addParam("[VAL]", "v" + id);
		d.addParam("[MONTH]", month);
		return d;
	}

	private static void write(DataPrepareEntity... records) {
		Map<String, List<DataPrepareEntity>> batch = new HashMap<String, List<DataPrepareEntity>>();
		batch.put("T_WTDB_INS", Arrays.asList(records));
		// The second argument is the directory for error files; the temp directory is used here.
		new WriteToDB(1, System.getProperty("java.io.tmpdir")).insertBillBySqlCode(batch);
	}

	private static List<String> rows(String month) {
		return ExampleData.jdbc().queryForList("SELECT CONCAT(ID, '=', VAL) FROM T_WTDB_" + month + " ORDER BY ID", String.class);
	}

	@Test
	public void recordsOfDifferentTablesAreSplit() {
		// Months are interleaved, yet each record must land in its own month's table.
		write(record("a", "201801"), record("b", "201802"), record("c", "201801"));
		assertEquals(Arrays.asList("a=va", "c=vc"), rows("201801"));
		assertEquals(Arrays.asList("b=vb"), rows("201802"));
	}

	@Test
	public void recordsOfOneTableGoTogether() {
		write(record("a", "201802"), record("b", "201802"));
		assertEquals(Arrays.asList(), rows("201801"));
		assertEquals(Arrays.asList("a=va", "b=vb"), rows("201802"));
	}

	@Test
	public void refusedBatchWithANullValueGoesToAnErrorFileThatRestores() throws Exception {
		// Dropping the table makes the insert fail, so the record must go to an error file.
		ExampleData.sql("DROP TABLE IF EXISTS T_WTDB_201803");
		File dir = Files.createTempDirectory("error").toFile();
		DataPrepareEntity d = record("n", "201803");
		d.addParam("[VAL]", null);
		Map<String, List<DataPrepareEntity>> batch = new HashMap<String, List<DataPrepareEntity>>();
		batch.put("T_WTDB_INS", Arrays.asList(d));
		new WriteToDB(1, dir.getPath()).insertBillBySqlCode(batch);
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		// The table is recreated before the restore, which is expected to report one record and
		// leave the row "n=".
		ExampleData.sql("CREATE TABLE T_WTDB_201803 (ID VARCHAR(8), VAL VARCHAR(8))");
		assertEquals(1, new ReStoreRecordBolt().restoreFromFile(files[0]));
		assertEquals(Arrays.asList("n="), rows("201803"));
	}
}
