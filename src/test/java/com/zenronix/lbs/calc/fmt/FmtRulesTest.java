/*
 * Exercises formatting and event typing against the example parameters, with a few rows added.
 * setUp runs in a fixed order: init, example data, then the extra service, tree and event rows and
 * a Redis value, and only then FmtBolt.prepare, so the loaded caches include the additions. Each
 * test builds a "|"-separated message whose first field is the service id and whose second is the
 * session. FmtWork turns it into a DataPrepareEntity, and EventWork then types that same entity in
 * place.
 */
package com.zenronix.lbs.calc.fmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.zenronix.common.util.LBSException;
import com.zenronix.lbs.calc.ExampleData;
import com.zenronix.lbs.calc.entity.DataPrepareEntity;
import com.zenronix.lbs.calc.event.EventWork;
import com.zenronix.lbs.calc.loadparam.ProgramInit;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/** FmtWork columns and EventWork tree matching on the example service 1001 (ORDER). */
public class FmtRulesTest {
	/**
	 * Written to Redis in setUp and expected back unchanged in the formatted columns.
	 */
	private static final String NAME_FROM_REDIS = "line name from redis";

	@BeforeClass
	public static void setUp() throws Exception {
		ProgramInit.init();
		// Reloads the schema and clears the SQL cache, so the rows inserted below are the only
		// additions.
		ExampleData.load();
		// 9101: an expression over a message field, a system parameter and a reference object;
		// 9102: defined without any column
		ExampleData.sql("INSERT INTO SYS_LBS_SERVICE_DEFINE VALUES ('9101', 'T_EXPR', 't', '0', '0', '0', '0'),"
				+ " ('9102', 'T_NOCOL', 't', '0', '0', '0', '0')");
		// LABEL at position 3 uses the columns at positions 0 to 2. The expected value LBS/line
		// name from redis/true shows all three are filled before its expression is evaluated.
		ExampleData.sql("INSERT INTO SYS_LBS_SERVICE_STRUCT VALUES ('9101', 0, 'PROD_INST_ID', '0', NULL),"
				+ " ('9101', 1, 'SOURCE', '2', 'LBS'), ('9101', 2, 'PROD_INST_NAME', '1', NULL),"
				+ " ('9101', 3, 'LABEL', '3', 'SOURCE + ''/'' + PROD_INST_NAME + ''/'' + not_null(PROD_INST_ID)')");
		// a second leaf under the example root: service type 2 gives event 9001 (48B)
		ExampleData.sql("INSERT INTO EVENT_TYPE VALUES ('9001', 'test b', '48B')");
		// A leaf that tests [TPSS_SERVICE_TYPE] = '2' and leads to event 9001, which the
		// EVENT_TYPE row marks as 48B.
		ExampleData.sql("INSERT INTO EVENT_TYPE_RULE_TREE VALUES ('9003', '0', 'service type 2', '9001', '0',"
				+ " '[TPSS_SERVICE_TYPE]', '=', '2', '1', 2, '1')");
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			// Key made of the prefix DCA., the column name and the product instance 12478904 that
			// every order message below carries.
			jedis.set("DCA.[PROD_INST_NAME]:12478904",
					"{\"PROD_INST_ID\":\"12478904\",\"PROD_INST_NAME\":\"" + NAME_FROM_REDIS + "\"}");
		}
		// the parameter caches and the expression functions, as the bolt loads them
		new FmtBolt().prepare(null, null);
	}

	private static DataPrepareEntity fmt(String message) throws LBSException {
		// The -1 limit keeps trailing empty fields, so the field count reflects the message
		// exactly.
		String[] fields = message.split("\\|", -1);
		return new FmtWork().fmt(fields, "m1", fields[0], fields[1]);
	}

	private static DataPrepareEntity order(String serviceType) throws LBSException {
		// Seven fields: service 1001, session, product instance, R01, service type, amount 5 and
		// month 201801.
		return fmt("1001|s1|12478904|R01|" + serviceType + "|5|201801");
	}

	@Test
	public void messageFieldsAndSystemParameterFillTheirColumns() throws Exception {
		DataPrepareEntity d = order("1");
		assertEquals("ORDER", d.getParam("[SERVICE_CODE]"));
		assertEquals("12478904", d.getParam("[PROD_INST_ID]"));
		assertEquals("201801", d.getParam("[MONTH_ID]"));
		assertEquals("LBS", d.getParam("[SOURCE]"));
		// No abnormality type is set when the message is complete.
		assertNull(d.getParam("[ABN_TYPE]"));
	}

	@Test
	public void referenceObjectColumnIsReadFromRedis() throws Exception {
		assertEquals(NAME_FROM_REDIS, order("1").getParam("[PROD_INST_NAME]"));
	}

	@Test
	public void expressionColumnSeesEarlierColumnsAndCustomFunctions() throws Exception {
		assertEquals("LBS/" + NAME_FROM_REDIS + "/true", fmt("9101|s2|12478904").getParam("[LABEL]"));
	}

	@Test
	public void shortMessageGivesAbnType12AndStops() throws Exception {
		// Five fields instead of seven give ABN_TYPE 12, and formatting stops, so neither the
		// later AMOUNT nor SOURCE is filled.
		DataPrepareEntity d = fmt("1001|s3|12478904|R01|1");
		assertEquals("12", d.getParam("[ABN_TYPE]"));
		assertNull(d.getParam("[AMOUNT]"));
		assertNull(d.getParam("[SOURCE]"));
	}

	@Test
	public void unknownServiceOrServiceWithoutColumnsThrows() {
		// Service 9999 has no definition and may fail with any exception, but 9102 is defined
		// without columns and must fail with LBSException.
		assertThrows(Exception.class, () -> fmt("9999|s4|12478904"));
		assertThrows(LBSException.class, () -> fmt("9102|s5|12478904"));
	}

	@Test
	public void eventTreeDescendsToTheMatchingLeaf() throws Exception {
		DataPrepareEntity first = order("1");
		// eventAdp writes EVENT_TYPE_ID and SUM_EVENT_TYPE into the same entity it was given.
		new EventWork(first).eventAdp();
		assertEquals("100", first.getParam("[EVENT_TYPE_ID]"));
		assertEquals("48A", first.getParam("[SUM_EVENT_TYPE]"));
		DataPrepareEntity second = order("2");
		// Service type 2 reaches the leaf added in setUp, so the result is 9001/48B instead of
		// 100/48A.
		new EventWork(second).eventAdp();
		assertEquals("9001", second.getParam("[EVENT_TYPE_ID]"));
		assertEquals("48B", second.getParam("[SUM_EVENT_TYPE]"));
	}

	@Test
	public void noMatchingLeafGivesAbnType10() throws Exception {
		// the root holds (AMOUNT 5 > 0) but no leaf takes service type 3
		DataPrepareEntity d = order("3");
		// Without a leaf the entity gets ABN_TYPE 10 and no event type id.
		new EventWork(d).eventAdp();
		assertEquals("10", d.getParam("[ABN_TYPE]"));
		assertNull(d.getParam("[EVENT_TYPE_ID]"));
	}
}
