/*
 * Checks that CeilManager resolves a reference object's value from the memory map, by a registered
 * SQL query for data get type 1 or by a Redis JSON entry for type 2. It also checks that the other
 * kept columns of the row are copied into that map without overwriting values already there. setUp
 * registers the query, its columns with defaults and both reference objects, then seeds one Redis
 * hit and one sure miss. Each test builds its own memory map, so no state passes between tests.
 */
package com.zenronix.lbs.calc.loadparam;

import static org.junit.Assert.assertEquals;

import com.zenronix.lbs.calc.ExampleData;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Reference objects [T_CUST_NAME] (database, data get type 1) and [T_CUST_GRADE] (Redis, type 2,
 * key [T_CUST_ID]|[T_LATN]), each with a second kept column and defaults.
 */
public class CeilManagerTest {
	@BeforeClass
	public static void setUp() throws Exception {
		ExampleData.load();
		// Dropping first lets setUp rerun on a database where an earlier run left the table
		// behind.
		ExampleData.sql("DROP TABLE IF EXISTS T_CEIL_CUST");
		ExampleData.sql("CREATE TABLE T_CEIL_CUST (CUST_ID VARCHAR(16), CUST_NAME VARCHAR(32), CUST_LEVEL VARCHAR(8))");
		ExampleData.sql("INSERT INTO T_CEIL_CUST VALUES ('C1', 'Alice', '3')");
		// :[T_CUST_ID] is bound to the value of [T_CUST_ID] in the parameter map, as DBManager
		// binds named parameters.
		ExampleData.sql("INSERT INTO SYS_SQL_INFO (SQL_CODE, SQL_DESC) VALUES"
				+ " ('T_REF_CUST', 'SELECT CUST_NAME, CUST_LEVEL FROM T_CEIL_CUST WHERE CUST_ID = :[T_CUST_ID]'),"
				+ " ('T_REF_GRADE', 'SELECT 1')");
		// Columns follow DBManager's read of SYS_SQL_COL: code, column number, column code,
		// IS_MEMORY flag, default value; the defaults 'nobody', '0' and 'G0' are what the miss
		// tests expect.
		ExampleData.sql("INSERT INTO SYS_SQL_COL VALUES ('T_REF_CUST', 0, 'T_CUST_NAME', '1', 'nobody'),"
				+ " ('T_REF_CUST', 1, 'T_CUST_LEVEL', '1', '0'),"
				+ " ('T_REF_GRADE', 0, 'T_CUST_GRADE', '1', 'G0'), ('T_REF_GRADE', 1, 'T_CUST_REGION', '1', 'none')");
		ExampleData.sql("INSERT INTO SYS_LBS_REF_OBJECT VALUES ('[T_CUST_NAME]', 'T_REF_CUST', '0', '1', '[T_CUST_ID]'),"
				+ " ('[T_CUST_GRADE]', 'T_REF_GRADE', '0', '2', '[T_CUST_ID]|[T_LATN]')");
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			// Key is "DCA.", the object code, ':' and then the [T_CUST_ID]|[T_LATN] values joined
			// by '|', here C1 and 571; the JSON field names equal the column codes.
			jedis.set("DCA.[T_CUST_GRADE]:C1|571", "{\"T_CUST_GRADE\":\"G5\",\"T_CUST_REGION\":\"east\"}");
			// Deleting makes sure the C404 key is absent even if an earlier run set it, so the
			// miss test really misses.
			jedis.del("DCA.[T_CUST_GRADE]:C404|571");
		}
	}

	/**
	 * Pairs alternate as key, value; an odd count throws at keyValues[i + 1]. The map is mutable
	 * because CeilManager writes kept columns into it.
	 */
	private static Map<String, String> memory(String... keyValues) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			m.put(keyValues[i], keyValues[i + 1]);
		}
		return m;
	}

	@Test
	public void databaseLookupKeepsTheRowsColumns() throws Exception {
		Map<String, String> mem = memory("[T_CUST_ID]", "C1");
		Map<String, Object> env = new HashMap<String, Object>();
		assertEquals("Alice", new CeilManager(mem, env).getValue("[T_CUST_NAME]"));
		assertEquals("3", mem.get("[T_CUST_LEVEL]"));
		// The env map is expected to receive the value under the bare column code, without
		// brackets.
		assertEquals("Alice", env.get("T_CUST_NAME"));
	}

	@Test
	public void databaseWithoutRowGivesDefaultsButKeepsExistingValues() throws Exception {
		// [T_CUST_LEVEL] is preset to 7, so a missing row must give the defaults yet leave 7 in
		// place of the default '0'.
		Map<String, String> mem = memory("[T_CUST_ID]", "C404", "[T_CUST_LEVEL]", "7");
		assertEquals("nobody", new CeilManager(mem).getValue("[T_CUST_NAME]"));
		assertEquals("7", mem.get("[T_CUST_LEVEL]"));
	}

	@Test
	public void redisLookupReadsTheJsonOfTheJoinedKey() throws Exception {
		Map<String, String> mem = memory("[T_CUST_ID]", "C1", "[T_LATN]", "571");
		assertEquals("G5", new CeilManager(mem).getValue("[T_CUST_GRADE]"));
		assertEquals("east", mem.get("[T_CUST_REGION]"));
	}

	@Test
	public void redisMissGivesDefaultsButKeepsExistingValues() throws Exception {
		// The preset "west" must survive the miss in place of the default 'none'.
		Map<String, String> mem = memory("[T_CUST_ID]", "C404", "[T_LATN]", "571", "[T_CUST_REGION]", "west");
		assertEquals("G0", new CeilManager(mem).getValue("[T_CUST_GRADE]"));
		assertEquals("west", mem.get("[T_CUST_REGION]"));
	}
}
