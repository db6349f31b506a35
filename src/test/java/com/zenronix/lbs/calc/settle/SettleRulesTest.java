/*
 * Tests how settle conditions combine and how ChargeLimit caps section 800 at 1000 per channel,
 * using a running total kept in Redis per owner. It also tests that SettleWork enhances each
 * message with its own Redis values and handles failing formulas or unreadable totals. setUp
 * starts a ZooKeeper server for the settle lock when its port is free, then adds condition and
 * service rows before reloading the caches. The settle and limit helpers write a fresh owner into
 * the static field, and total() then reads that owner's Redis key.
 */
package com.zenronix.lbs.calc.settle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenronix.common.util.StringCommon;
import com.zenronix.lbs.calc.ExampleData;
import com.zenronix.lbs.calc.entity.DataPrepareEntity;
import com.zenronix.lbs.calc.loadparam.LoadCalcParam;
import com.zenronix.lbs.calc.loadparam.LoadFmtParam;
import com.zenronix.lbs.calc.loadparam.LoadSettleParam;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import shade.storm.org.apache.zookeeper.server.NIOServerCnxnFactory;
import shade.storm.org.apache.zookeeper.server.ZooKeeperServer;

/** SettleCondition groups and the ChargeLimit cap of the example section 800 (1000 per channel). */
public class SettleRulesTest {
	private static NIOServerCnxnFactory zooKeeper;
	private static ZooKeeperServer zooKeeperServer;
	/**
	 * One connection serves all tests and is closed in tearDown.
	 */
	private static final Jedis jedis = new Jedis("127.0.0.1", 6379);

	@BeforeClass
	public static void setUp() throws Exception {
		// the settle lock's ZooKeeper (127.0.0.1:2000): start one unless a LocalCluster runs its own
		File dir = Files.createTempDirectory("zk").toFile();
		// The directory serves for both snapshots and log, with a tick time of 2000 ms.
		zooKeeperServer = new ZooKeeperServer(dir, dir, 2000);
		zooKeeper = new NIOServerCnxnFactory();
		try {
			// If the port is already taken, the IOException leaves zooKeeper null and tearDown
			// skips the shutdown.
			zooKeeper.configure(new InetSocketAddress("127.0.0.1", 2000), 60);
			zooKeeper.startup(zooKeeperServer);
		} catch (IOException portTaken) {
			zooKeeper = null;
		}
		ExampleData.load();
		// The third column is the group: group 1 is charge > 100 and channel R01, and group 2 is
		// charge*2 > 500.
		ExampleData.sql("INSERT INTO FEE_SETTLE_METHOD_CONDITION VALUES"
				+ " ('9951', '9950', '1', 'charge over 100', '[CALC_CHARGE]', '>', '100', '1'),"
				+ " ('9952', '9950', '1', 'channel R01', '[RW_CHANNEL_ID]', '=', 'R01', '1'),"
				+ " ('9953', '9950', '2', 'double over 500', '[CALC_CHARGE]*2', '>', '500', '1')");
		// service 9990 reads [PROD_INST_NAME] of the message's [PROD_INST_ID] from Redis
		ExampleData.sql("INSERT INTO SYS_LBS_SERVICE_DEFINE VALUES ('9990', 'T_SETT', 'test', '0', '0', '1', '0')");
		ExampleData.sql("INSERT INTO SYS_LBS_SERVICE_STRUCT VALUES ('9990', 0, 'PROD_INST_ID', '0', NULL),"
				+ " ('9990', 1, 'PROD_INST_NAME', '1', NULL)");
		LoadFmtParam.loadServiceParam();
		LoadCalcParam.load();
		LoadSettleParam.load();
	}

	@AfterClass
	public static void tearDown() {
		jedis.close();
		if (zooKeeper != null) {
			zooKeeper.shutdown();
			zooKeeperServer.shutdown();
		}
	}

	private static DataPrepareEntity record(String charge, String channel) {
		DataPrepareEntity d = new DataPrepareEntity();
		d.addParam("[CALC_CHARGE]", charge);
		d.addParam("[SETTLE_CHARGE]", charge);
		d.addParam("[RW_CHANNEL_ID]", channel);
		d.addParam("[PRICING_SECTION_ID]", "800");
		return d;
	}

	// ---- SettleCondition

	@Test
	public void failingGroupsNameTheirFirstFailingConditionInReason() throws Exception {
		// Charge 10 fails group 1 at "charge over 100" (so the channel check never names itself),
		// and 20 > 500 fails group 2. The reasons are compared as a set because their order is not
		// fixed.
		DataPrepareEntity d = record("10", "R02");
		assertFalse(new SettleCondition().judgeSettleCondition("9950", d));
		assertEquals(new HashSet<String>(Arrays.asList("charge over 100", "double over 500")),
				new HashSet<String>(Arrays.asList(d.getParam("[REASON]").split(","))));
	}

	@Test
	public void onePassingGroupIsEnough() throws Exception {
		// group 1 fails on the channel, group 2 holds: 300*2 > 500
		assertTrue(new SettleCondition().judgeSettleCondition("9950", record("300", "R02")));
	}

	// ---- SettleWork

	@Test
	public void eachMessageGetsItsOwnEnhancedValues() throws Exception {
		jedis.set("DCA.[PROD_INST_NAME]:T1", "{\"PROD_INST_NAME\":\"one\"}");
		jedis.set("DCA.[PROD_INST_NAME]:T2", "{\"PROD_INST_NAME\":\"two\"}");
		SettleWork work = new SettleWork();
		work.fmt(new String[] { "9990", "s1", "T1" }, "m1", "9990", "s1");
		// The second message must read "two", not the "one" read for the first message.
		assertEquals("two", work.fmt(new String[] { "9990", "s2", "T2" }, "m2", "9990", "s2").getParam("[PROD_INST_NAME]"));
	}

	/** Settles a charge of 10 by the formula for a new owner whose running total is {@code total}. */
	private static DataPrepareEntity settle(String formula, String total) throws Exception {
		// nanoTime gives each call a fresh owner key; the static owner lets tests read the key
		// afterwards.
		owner = "T" + System.nanoTime();
		jedis.set("DCA.RR_CHANNEL_CAP:" + owner, total);
		DataPrepareEntity d = record("10", owner);
		d.addParam("[SETTLE_FORMULA]", formula);
		new SettleWork().settleData(d);
		return d;
	}

	@Test
	public void settleFormulaThatFailsStays24() throws Exception {
		assertEquals("24", settle("2+", "0").getParam("[ABN_TYPE]"));
	}

	@Test
	public void recordWhoseCapCannotBeCheckedIsNotSettled() throws Exception {
		// "x" is not a number, so the cap cannot be checked: the flag becomes 2 and the total
		// stays unchanged.
		DataPrepareEntity d = settle("10", "x");
		assertEquals("2", d.getParam("[SETTLE_FLAG]"));
		assertEquals("x", jedis.get("DCA.RR_CHANNEL_CAP:" + owner));
	}

	// ---- ChargeLimit

	private static String owner;

	/** Limits a charge of a new owner whose running total is {@code total}. */
	private static DataPrepareEntity limit(String total, String charge) throws Exception {
		owner = "T" + System.nanoTime();
		jedis.del("DCA.RR_CHANNEL_CAP:" + owner);
		jedis.set("DCA.RR_CHANNEL_CAP:" + owner, total);
		DataPrepareEntity d = record(charge, owner);
		new ChargeLimit().limit(d);
		return d;
	}

	/**
	 * Reads the running total of the owner set by the last limit or settle call.
	 */
	private static double total() {
		return Double.parseDouble(jedis.get("DCA.RR_CHANNEL_CAP:" + owner));
	}

	@Test
	public void underTheCapTheChargeIsKeptAndAddedToTheTotal() throws Exception {
		// 100 + 300 = 400 stays within the cap of 1000, so the whole 300 is kept.
		DataPrepareEntity d = limit("100", "300");
		assertEquals("1", d.getParam("[SETTLE_FLAG]"));
		assertEquals(300, Double.parseDouble(d.getParam("[SETTLE_CHARGE]")), 0);
		assertEquals(400, total(), 0);
	}

	@Test
	public void acrossTheCapTheChargeIsCutToTheRest() throws Exception {
		// 900 + 300 would exceed 1000, so the charge is cut to 1000 - 900 = 100 and the total
		// reaches 1000.
		DataPrepareEntity d = limit("900", "300");
		assertEquals("1", d.getParam("[SETTLE_FLAG]"));
		assertEquals(100, Double.parseDouble(d.getParam("[SETTLE_CHARGE]")), 0);
		assertEquals(1000, total(), 0);
	}

	@Test
	public void atTheCapNothingIsSettled() throws Exception {
		// Nothing is left under the cap, so the flag is -1 and a reason is given; the charge stays
		// 50 and the total 1000.
		DataPrepareEntity d = limit("1000", "50");
		assertEquals("-1", d.getParam("[SETTLE_FLAG]"));
		assertFalse(StringCommon.isNull(d.getParam("[REASON]")));
		assertEquals(50, Double.parseDouble(d.getParam("[SETTLE_CHARGE]")), 0);
		assertEquals(1000, total(), 0);
	}
}
