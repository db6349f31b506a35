/*
 * Drives each job end to end. setUp loads the example data, resets the R01 cap in Redis to 0,
 * empties the error directories, starts the topology and then a producer. Each test sends
 * "|"-separated bodies under fresh session ids and polls, through waitFor, the Redis key
 * LBS_CALC:1001:<sid> or database rows until an answer appears or 60 s pass. All tests share one
 * topology, one Redis and one database, so any value one test changes must be restored for the
 * others.
 */
package com.zenronix.lbs.calc.jstorm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.common.message.Message;
import com.zenronix.common.db.DBManager;
import com.zenronix.common.redis.IRedisClient;
import com.zenronix.common.util.SpringBeanUtil;
import com.zenronix.lbs.calc.ExampleData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcOperations;

/**
 * Every job through the topology as TopologyMain builds it, on the real services: messages go to
 * the real topics (bin/start-services.sh), results are read from Redis and the database.
 */
public class TopologyJobsTest {
	/**
	 * Fields: service 1001, session, product instance, R01, service type 1, amount 5, cycle
	 * 202612. In these tests the charge is twice the amount, so amount 5 gives 10.
	 */
	private static final String ORDER = "1001|%s|12478904|R01|1|5|202612";
	private static DefaultMQProducer producer;
	private static IRedisClient redis;
	private static JdbcOperations db;

	@BeforeClass
	public static void startTopology() throws Exception {
		ExampleData.load();
		db = ExampleData.jdbc();
		redis = (IRedisClient) SpringBeanUtil.getBean("jodisPoolClient");
		// Starts the cap at 0 so that the settle test's final value equals its own settle charge,
		// 6.
		redis.set("DCA.RR_CHANNEL_CAP:R01", "0");
		// Emptied so that the first file the restore test finds in data/error is the one its
		// refused batch wrote.
		for (File f : new File[] { new File("../data/error"), new File("../data/error_bak") }) {
			for (File old : f.exists() ? f.listFiles() : new File[0]) {
				old.delete();
			}
		}
		TopologyMain.main(new String[] { "LBS_CALC_TEST" });
		producer = new DefaultMQProducer("lbs_calc_test");
		// The local name server the topology's readers also use.
		producer.setNamesrvAddr("127.0.0.1:9876");
		producer.start();
	}

	@AfterClass
	public static void stopProducer() {
		producer.shutdown();
	}

	@Test
	public void orderMessageIsRatedToRedisAndStoredSplitByMonth() throws Exception {
		String sid = session("O");
		send("LBS_ORDER", String.format(ORDER, sid));
		JSONObject result = redisResult(sid);
		assertEquals("0", result.get("RspCode"));
		assertEquals("10", result.get("CHARGE"));
		assertEquals("true", result.get("HAS_AMOUNT"));
		// The charge 10 is stored as two rows, 6 in 202612 and 4 in 202701, which sum back to it.
		assertEquals("[202612=6, 202701=4]", calcRows(sid, 2).toString());
	}

	@Test
	public void tpssMessageIsRatedLikeAnOrder() throws Exception {
		String sid = session("T");
		// a "|" inside a value travels escaped through the messages and the store topic
		send("LBS_TPSS", "1001|" + sid + "|124&#124;78|R01|1|7|202612");
		assertEquals("14", redisResult(sid).get("CHARGE"));
		assertEquals("[202612=8, 202701=6]", calcRows(sid, 2).toString());
		assertEquals("[124|78]", db.queryForList("SELECT DISTINCT PROD_INST_ID FROM ORDER_CALC WHERE BUSI_SESSION_ID = ?",
				String.class, sid).toString());
	}

	@Test
	public void msgAndCycleMessagesAreRatedThroughTheirOwnChains() throws Exception {
		String msg = session("M");
		String cycle = session("Y");
		send("LBS_MSG", String.format(ORDER, msg));
		send("LBS_CYCLE", String.format(ORDER, cycle));
		assertEquals("10", redisResult(msg).get("CHARGE"));
		assertEquals("10", redisResult(cycle).get("CHARGE"));
	}

	@Test
	public void unmatchedOrderIsStoredAsAbnormal() throws Exception {
		final String sid = session("A");
		// Service type 2 finds no event-tree leaf here, so the order is answered with RspCode 10
		// and stored in ORDER_CALC_ABN with ABN_TYPE 10.
		send("LBS_ORDER", "1001|" + sid + "|12478904|R01|2|5|202612");
		JSONObject result = redisResult(sid);
		assertEquals("10", result.get("RspCode"));
		assertEquals("12478904", result.get("PROD_INST_ID"));
		assertEquals("10", waitFor(new Callable<String>() {
			public String call() {
				List<String> abn = db.queryForList("SELECT ABN_TYPE FROM ORDER_CALC_ABN WHERE BUSI_SESSION_ID = ?", String.class, sid);
				return abn.isEmpty() ? null : abn.get(0);
			}
		}));
	}

	@Test
	public void settleMessageIsSettledUnderTheCapAndUpdatesTheCalcRecords() throws Exception {
		final String orig = session("C");
		final String sid = session("S");
		// Seeds the calc record the settle message refers to through its third field, with the
		// same settle method 1100 and charge 6.
		db.update("INSERT INTO ORDER_CALC (BUSI_SESSION_ID, SETTLE_METHOD_ID, CALC_CHARGE) VALUES (?, '1100', 6)", orig);
		send("LBS_TPSS_SETT", "1002|" + sid + "|" + orig + "|1100|800|6|R01|6");
		Map<String, Object> settle = waitFor(new Callable<Map<String, Object>>() {
			public Map<String, Object> call() {
				List<Map<String, Object>> rows = db.queryForList("SELECT * FROM ORDER_SETTLE WHERE BUSI_SESSION_ID = ?", sid);
				return rows.isEmpty() ? null : rows.get(0);
			}
		});
		assertEquals("1", settle.get("SETTLE_FLAG"));
		assertEquals(6L, ((Number) settle.get("SETTLE_CHARGE")).longValue());
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -1);
		// The expected cycle is the month before the current clock month, in yyyyMM form.
		assertEquals(new SimpleDateFormat("yyyyMM").format(lastMonth.getTime()), settle.get("REAL_SETT_CYCLE_ID"));
		assertEquals("1", waitFor(new Callable<String>() {
			public String call() {
				return db.queryForObject("SELECT SETTLE_FLAG FROM ORDER_CALC WHERE BUSI_SESSION_ID = ?", String.class, orig);
			}
		}));
		// The cap owned by R01 rose from the 0 set in setUp by the settled 6.
		assertEquals(6.0, Double.parseDouble(redis.get("DCA.RR_CHANNEL_CAP:R01")), 0.001);
	}

	@Test
	public void refusedStoreBatchGoesToAnErrorFileThatRestoreReplays() throws Exception {
		// With RESTORE_T absent, the store of RESTORE_T_INS fails and its batch is written to an
		// error file.
		ExampleData.sql("DROP TABLE IF EXISTS RESTORE_T");
		ExampleData.sql("DELETE FROM SYS_SQL_INFO WHERE SQL_CODE = 'RESTORE_T_INS'");
		ExampleData.sql("INSERT INTO SYS_SQL_INFO (SQL_CODE, SQL_DESC) VALUES ('RESTORE_T_INS', 'INSERT INTO RESTORE_T (ID, VAL) VALUES (:[ID], :[VAL])')");
		// The restore window runs from one minute before sending to one minute after, in
		// yyyyMMddHHmmssSSS.
		String from = time(-60000);
		// a message of an unknown sql code is dropped, the store goes on
		send("LBS_STORE", "1001|" + session("R") + "|T_NO_SUCH_SQL|1");
		// The escaped value is expected back as a|b once the batch is replayed.
		send("LBS_STORE", "1001|" + session("R") + "|RESTORE_T_INS|1|a&#124;b");
		final File errors = new File("../data/error");
		String name = waitFor(new Callable<String>() {
			public String call() {
				String[] files = errors.list();
				return files == null || files.length == 0 ? null : files[0];
			}
		});
		// Error file names end with the SQL code of the refused batch.
		assertTrue(name.endsWith("_RESTORE_T_INS"));
		// Only now can the table accept the batch, so the restore message replays it.
		ExampleData.sql("CREATE TABLE RESTORE_T (ID VARCHAR(8), VAL VARCHAR(16))");
		send("LBS_RESTORE", "0|" + session("W") + "|" + from + "|" + time(60000));
		assertEquals("a|b", waitFor(new Callable<String>() {
			public String call() {
				List<String> rows = db.queryForList("SELECT VAL FROM RESTORE_T WHERE ID = '1'", String.class);
				return rows.isEmpty() ? null : rows.get(0);
			}
		}));
		// A replayed file is moved to error_bak with the suffix _suc and no longer stays in
		// data/error.
		assertTrue(new File("../data/error_bak/" + name + "_suc").exists());
		assertFalse(new File(errors, name).exists());
	}

	@Test
	public void freshMessageClearsTheSqlCacheOrReloadsTheParameters() throws Exception {
		// Precondition: the tariff-loading SQL is cached before the fresh message.
		assertTrue(DBManager.getInstance().getSqlmap().containsKey("PARAM_LOAD_TARIFF"));
		// A fresh message ending in 1 clears the SQL cache, which waitFor checks by polling until
		// the key is gone. Ending in 0 reloads the parameters.
		send("LBS_FRESH", "0|" + session("F") + "|1");
		assertEquals(Boolean.TRUE, waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DBManager.getInstance().getSqlmap().containsKey("PARAM_LOAD_TARIFF") ? null : Boolean.TRUE;
			}
		}));
		// For amount 5, this change moves the charge from 10 to 15.
		ExampleData.sql("UPDATE FEE_TARIFF SET SCALED_RATE_VALUE_ID = '3' WHERE TARIFF_ID = '1000'");
		try {
			assertEquals("15", chargeAfterRefresh("15"));
		} finally {
			// Restores the tariff and waits for 10 again, because the other tests expect the
			// original charge.
			ExampleData.sql("UPDATE FEE_TARIFF SET SCALED_RATE_VALUE_ID = '2' WHERE TARIFF_ID = '1000'");
			assertEquals("10", chargeAfterRefresh("10"));
		}
	}

	/** Sends a fresh "0" message, then orders until one is rated at the expected charge. */
	private static String chargeAfterRefresh(String expected) throws Exception {
		send("LBS_FRESH", "0|" + session("F") + "|0");
		String charge = null;
		// Up to 5 orders, 2 s apart, because the reload takes effect asynchronously. The last
		// charge seen is returned even if it differs, so the assertion shows it.
		for (int i = 0; i < 5 && !expected.equals(charge); i++) {
			Thread.sleep(2000);
			String sid = session("O");
			send("LBS_ORDER", String.format(ORDER, sid));
			charge = (String) redisResult(sid).get("CHARGE");
		}
		return charge;
	}

	@Test
	public void toolsLoadReferenceAndRatableValuesIntoRedisAndLookThemUp() throws Exception {
		ExampleData.sql("DELETE FROM RATABLE_RESOURCE_VALUE WHERE OWNER_ID = 'R09'");
		ExampleData.sql("INSERT INTO RATABLE_RESOURCE_VALUE VALUES ('RR_CHANNEL_CAP', 'R09', '201609', '250')");
		// Blanked so the assertion can only pass if LoadDCARefObj writes the key again.
		redis.set("DCA.[PROD_INST_NAME]:12478904", "");
		test.LoadDCARefObj.main(new String[0]);
		test.LoadDCARataObj.main(new String[0]);
		assertEquals("example broadband line",
				JSONObject.fromObject(redis.get("DCA.[PROD_INST_NAME]:12478904")).get("PROD_INST_NAME"));
		assertEquals("250", redis.get("DCA.RR_CHANNEL_CAP:R09"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Captures stdout, where GetDCATest prints its lookup. The tool thread is interrupted once
		// "get result" appears or after 100 × 100 ms.
		System.setOut(new PrintStream(out, true));
		Thread tool = new Thread() {
			public void run() {
				try {
					test.GetDCATest.main(new String[0]);
				} catch (Exception e) {
					// interrupted after its first lookup
				}
			}
		};
		try {
			tool.start();
			for (int i = 0; i < 100 && !out.toString().contains("get result"); i++) {
				Thread.sleep(100);
			}
		} finally {
			tool.interrupt();
			// Restored in finally so that later output is not lost if the wait fails.
			System.setOut(stdout);
		}
		assertTrue(out.toString().contains("get result from dca:example broadband line" + System.lineSeparator()));
	}

	private static void send(String topic, String body) throws Exception {
		// Only LBS_STORE messages carry the tag STORE; all other topics use T.
		producer.send(new Message(topic, topic.equals("LBS_STORE") ? "STORE" : "T", body.getBytes("UTF-8")));
	}

	private static String session(String kind) {
		// nanoTime keeps the session ids distinct within a run, and the leading letter marks the
		// kind of test.
		return kind + System.nanoTime();
	}

	private static String time(long offsetMillis) {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(System.currentTimeMillis() + offsetMillis));
	}

	private static JSONObject redisResult(final String sid) throws Exception {
		return JSONObject.fromObject(waitFor(new Callable<String>() {
			public String call() throws Exception {
				// Every body in these tests uses service 1001, so all results share this prefix.
				return redis.get("LBS_CALC:1001:" + sid);
			}
		}));
	}

	/** BILLING_CYCLE_ID=CALC_CHARGE of the stored records of a session, once there are n. */
	private static List<String> calcRows(final String sid, final int n) throws Exception {
		return waitFor(new Callable<List<String>>() {
			public List<String> call() {
				List<String> rows = db.queryForList("SELECT CONCAT(BILLING_CYCLE_ID, '=', CALC_CHARGE) FROM ORDER_CALC"
						+ " WHERE BUSI_SESSION_ID = ? ORDER BY BILLING_CYCLE_ID", String.class, sid);
				// Returns null until n rows exist, so waitFor keeps polling and a partial list is
				// never returned.
				return rows.size() < n ? null : rows;
			}
		});
	}

	/** The first non-null answer within 60 s; the store bolt writes every 10 s. */
	private static <T> T waitFor(Callable<T> answer) throws Exception {
		// 120 tries, 500 ms apart, make 60 s. The answer is checked before each sleep, so a ready
		// value returns at once.
		for (int i = 0; i < 120; i++) {
			T value = answer.call();
			if (value != null) {
				return value;
			}
			Thread.sleep(500);
		}
		throw new AssertionError("no result within 60 s");
	}
}
