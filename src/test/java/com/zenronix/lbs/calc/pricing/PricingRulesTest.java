/*
 * Exercises the pricing chain on the example data plus rows added in setUp. OfferWork picks
 * discount and base offers for a record. PricingWork sends a priced record to the normal list, or
 * to the abnormal list with an [ABN_TYPE] code. Section applies a tariff, SectionCondition
 * evaluates condition groups, and SplitCalcList spreads a charge over settle months. setUp inserts
 * every added row before reloading the parameter caches, since the loaders read only what is
 * already in the tables. Helpers build records from key/value pairs, and the static normal and
 * abnormal lists hold the last price() call's results.
 */
package com.zenronix.lbs.calc.pricing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenronix.lbs.calc.ExampleData;
import com.zenronix.lbs.calc.entity.DataPrepareEntity;
import com.zenronix.lbs.calc.entity.PricingRuleInstanceEntity;
import com.zenronix.lbs.calc.entity.SectionEntity;
import com.zenronix.lbs.calc.loadparam.LoadCalcParam;
import com.zenronix.lbs.calc.loadparam.LoadFmtParam;
import com.zenronix.lbs.calc.loadparam.LoadSettleParam;
import com.zenronix.lbs.calc.loadparam.ProgramInit;
import com.zenronix.lbs.calc.offer.OfferWork;
import com.zenronix.lbs.calc.util.CalcResultHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** OfferWork, PricingWork, Section, SectionCondition and SplitCalcList on the example data. */
public class PricingRulesTest {
	@BeforeClass
	public static void setUp() throws Exception {
		ExampleData.load();
		// discount instances of channel C9 (the base offer 500 itself) and C8 (another offer)
		ExampleData.sql("INSERT INTO FEE_OFFER VALUES ('9501', 'DISC', 'discount', '20160101000000', '20991231235959', '600', NULL, '1')");
		// The third column is the channel and the fourth the offer: C9 points at base offer 500
		// itself and C8 at discount 9501.
		ExampleData.sql("INSERT INTO FEE_OFFER_INSTANCE VALUES ('9511', '2', 'C9', '500', '20160101000000', '20991231235959'),"
				+ " ('9512', '2', 'C8', '9501', '20160101000000', '20991231235959')");
		// plans: 9602 not in effect, 9603 strategy without section, 9604 failing tariff formula,
		// 9605 no section condition holds, 9606 three sections of which the 2nd and 3rd match
		ExampleData.sql("INSERT INTO FEE_PRICING_PLAN VALUES ('9602', '2', '0'), ('9603', '2', '1'), ('9604', '2', '1'),"
				+ " ('9605', '2', '1'), ('9606', '2', '1')");
		// Each strategy ties a plan to event type 100, the type price() passes; an event type of
		// 9999 therefore finds no strategy.
		ExampleData.sql("INSERT INTO FEE_PRICING_STRATEGY VALUES ('9703', '9603', '100', NULL, NULL),"
				+ " ('9704', '9604', '100', NULL, NULL), ('9705', '9605', '100', NULL, NULL), ('9706', '9606', '100', NULL, NULL)");
		// Plan 9606 gets three sections: 9806 depends on condition 9905 ([AMOUNT] > 1000), which
		// fails for amount 5. 9807 (priority 2) prices with tariff 9907, and 9808 would also match
		// but comes later.
		ExampleData.sql("INSERT INTO FEE_PRICING_SECTION (PRICING_SECTION_ID, PRICING_STRATEGY_ID, PRICING_REF_OBJECT_CODE,"
				+ " CONDITION_ID, CALC_PRIORITY, ACCT_ITEM_TYPE_ID, TARIFF_ID) VALUES"
				+ " ('9804', '9704', '[AMOUNT]', NULL, 1, '1', '9904'), ('9805', '9705', '[AMOUNT]', '9905', 1, '1', '1000'),"
				+ " ('9806', '9706', '[AMOUNT]', '9905', 1, '1', '1000'), ('9807', '9706', '[AMOUNT]', NULL, 2, '1', '9907'),"
				+ " ('9808', '9706', '[AMOUNT]', NULL, 3, '1', '1000')");
		// Condition 9940 has two groups: group 1 is [T_A] > 1 and [T_B] > 1, and group 2 is [T_C]
		// = 1.
		ExampleData.sql("INSERT INTO FEE_PRICING_SECTION_CONDITION VALUES ('9905', '1', 1, '[AMOUNT]', '>', '1000'),"
				+ " ('9940', '1', 1, '[T_A]', '>', '1'), ('9940', '1', 2, '[T_B]', '>', '1'), ('9940', '2', 1, '[T_C]', '=', '1')");
		// Per the tests, the fifth column is the rate unit, the sixth the rate and the seventh the
		// tail mode. 9904's rate 'abc' cannot be computed. 9910 has three bands with rates 1, 10
		// and 100. 9921 to 9923 differ only in tail mode, and 9930 charges per 60 units.
		ExampleData.sql("INSERT INTO FEE_TARIFF VALUES ('9904', 1, '0', '999999', '1', 'abc', '1', '1'),"
				+ " ('9907', 1, '0', '999999', '1', '3', '1', '1'),"
				+ " ('9910', 1, '0', '10', '1', '1', '1', '1'), ('9910', 2, '10', '20', '1', '10', '1', '1'),"
				+ " ('9910', 3, '20', '30', '1', '100', '1', '1'),"
				+ " ('9921', 1, '0', '100', '1', '0.25', '1', '1'), ('9922', 1, '0', '100', '1', '0.25', '2', '1'),"
				+ " ('9923', 1, '0', '100', '1', '0.25', '3', '1'), ('9930', 1, '0', '1000', '60', '1', '1', '1')");
		// section 9809 splits by a formula that fails; [T_BROKEN] is looked up by a failing query
		ExampleData.sql("INSERT INTO FEE_SETTLE_METHOD_DETAIL VALUES ('9811', '9810', '9809', 2, 1, '2+'),"
				+ " ('9812', '9810', '9809', 2, 2, NULL)");
		// The query reads a table that does not exist, so DBManager raises LBSException when
		// [T_BROKEN] is looked up.
		ExampleData.sql("INSERT INTO SYS_SQL_INFO (SQL_CODE, SQL_DESC) VALUES ('T_REF_BROKEN', 'SELECT X FROM T_NO_SUCH_TABLE')");
		ExampleData.sql("INSERT INTO SYS_LBS_REF_OBJECT VALUES ('[T_BROKEN]', 'T_REF_BROKEN', '0', '1', '[T_A]')");
		// Condition 9941 uses '!=' so that a missing value could seem to hold; the test expects it
		// not to.
		ExampleData.sql("INSERT INTO FEE_PRICING_SECTION_CONDITION VALUES ('9941', '1', 1, '[T_BROKEN]', '!=', '1')");
		// The loaders run after every insert so that the caches see the added rows.
		LoadFmtParam.loadServiceParam();
		LoadCalcParam.load();
		LoadSettleParam.load();
	}

	/**
	 * Pairs alternate as key, value, and an odd count throws; a session id is always set.
	 */
	private static DataPrepareEntity record(String... keyValues) {
		DataPrepareEntity d = new DataPrepareEntity();
		d.setBusiSessionId("s");
		for (int i = 0; i < keyValues.length; i += 2) {
			d.addParam(keyValues[i], keyValues[i + 1]);
		}
		return d;
	}

	// ---- OfferWork

	private static Map<String, Collection<PricingRuleInstanceEntity>> offers(String channelId) throws Exception {
		// A request on channel R01, whose base offer (500, plan 600) the tests expect.
		DataPrepareEntity d = record("[SERVICE_ID]", "1001", "[RW_CHANNEL_ID]", "R01", "[TPSS_SERVICE_TYPE]", "1");
		if (channelId != null) {
			d.addParam("[CHANNEL_ID]", channelId);
		}
		// The tests read the result as a map keyed "DISCOUNT_OFFER" and "BASIC_OFFER", and expect
		// null when there is neither.
		return new OfferWork().offerAdp(d);
	}

	@Test
	public void baseOfferIsAddedWhenThereIsNoDiscount() throws Exception {
		Map<String, Collection<PricingRuleInstanceEntity>> o = offers(null);
		assertNull(o.get("DISCOUNT_OFFER"));
		PricingRuleInstanceEntity base = o.get("BASIC_OFFER").iterator().next();
		assertEquals("500", base.getPricingRuleId());
		assertEquals("600", base.getPricingPlanId());
	}

	@Test
	public void baseOfferIsAddedBesideADiscountOfAnotherOffer() throws Exception {
		Map<String, Collection<PricingRuleInstanceEntity>> o = offers("C8");
		assertEquals("9501", o.get("DISCOUNT_OFFER").iterator().next().getPricingRuleId());
		assertEquals("500", o.get("BASIC_OFFER").iterator().next().getPricingRuleId());
	}

	@Test
	public void baseOfferIsLeftOutWhenADiscountCarriesIt() throws Exception {
		Map<String, Collection<PricingRuleInstanceEntity>> o = offers("C9");
		assertEquals("500", o.get("DISCOUNT_OFFER").iterator().next().getPricingRuleId());
		// The C9 discount already carries offer 500, so the base offer is not added a second time.
		assertNull(o.get("BASIC_OFFER"));
	}

	@Test
	public void noDiscountAndNoBaseOfferIsNoOffer() throws Exception {
		// channel R09 has no base offer; PricingBolt then gives 20
		assertNull(new OfferWork().offerAdp(record("[SERVICE_ID]", "1001", "[RW_CHANNEL_ID]", "R09", "[TPSS_SERVICE_TYPE]", "1")));
	}

	@Test(expected = RuntimeException.class)
	public void boltWithoutAStoreProducerDoesNotStart() {
		// Properties are loaded first so that PROGRAM_CONFIG holds the real topic to restore.
		ProgramInit.LoadProgramProperty();
		// put returns the previous value, which the finally block puts back so other tests see the
		// original config.
		String topic = ProgramInit.PROGRAM_CONFIG.put("meta.storeTopicName", "no topic");
		try {
			new PricingBolt().prepare(null, null);
		} finally {
			ProgramInit.PROGRAM_CONFIG.put("meta.storeTopicName", topic);
		}
	}

	@Test
	public void recordsOfAServiceWithoutStoreSqlAreNotSent() throws Exception {
		Map<String, List<DataPrepareEntity>> results = new HashMap<String, List<DataPrepareEntity>>();
		results.put("NORMAL", Collections.singletonList(record("[CALC_CHARGE]", "1")));
		// There is no assertion: the test passes as long as nothing is thrown for a service
		// without store SQL.
		new CalcResultHandler(null, "LBS_STORE", "STORE").writeCalcListToMQ(results, "T_NO_SERVICE", "s");
	}

	// ---- PricingWork

	private static List<DataPrepareEntity> normal;
	/**
	 * Both lists are replaced on each price() call, so a test reads only its own last call.
	 */
	private static List<DataPrepareEntity> abnormal;

	private static void price(String planId, String eventTypeId) throws Exception {
		PricingRuleInstanceEntity offer = new PricingRuleInstanceEntity();
		offer.setPricingPlanId(planId);
		offer.setPricingRuleId("O" + planId);
		Map<String, Collection<PricingRuleInstanceEntity>> offers = new HashMap<String, Collection<PricingRuleInstanceEntity>>();
		offers.put("BASIC_OFFER", Collections.singletonList(offer));
		normal = new ArrayList<DataPrepareEntity>();
		abnormal = new ArrayList<DataPrepareEntity>();
		// All sections price [AMOUNT] 5.
		new PricingWork(normal, abnormal).pricing(record("[EVENT_TYPE_ID]", eventTypeId, "[AMOUNT]", "5"), offers);
	}

	private static String abnType(String planId, String eventTypeId) throws Exception {
		price(planId, eventTypeId);
		// abnType requires exactly one abnormal and no normal record, then returns that record's
		// code.
		assertTrue(normal.isEmpty());
		assertEquals(1, abnormal.size());
		return abnormal.get(0).getParam("[ABN_TYPE]");
	}

	@Test
	public void unknownPlanGives15() throws Exception {
		assertEquals("15", abnType("9999", "100"));
	}

	@Test
	public void planNotInEffectGives16() throws Exception {
		assertEquals("16", abnType("9602", "100"));
	}

	@Test
	public void noStrategyForTheEventGives21() throws Exception {
		// Plan 600 exists, but none of its strategies is for event type 9999.
		assertEquals("21", abnType("600", "9999"));
	}

	@Test
	public void strategyWithoutSectionGives22() throws Exception {
		assertEquals("22", abnType("9603", "100"));
	}

	@Test
	public void failingTariffFormulaGives24() throws Exception {
		assertEquals("24", abnType("9604", "100"));
	}

	@Test
	public void nothingPricedGives25() throws Exception {
		assertEquals("25", abnType("9605", "100"));
	}

	@Test
	public void firstMatchingSectionWins() throws Exception {
		price("9606", "100");
		assertTrue(abnormal.isEmpty());
		assertEquals(1, normal.size());
		assertEquals("9807", normal.get(0).getParam("[PRICING_SECTION_ID]"));
		// 9806 fails (5 is not > 1000), so 9807 prices 5 x 3 = 15 with tariff 9907; 9808 is never
		// reached, and success leaves [ABN_TYPE] "0".
		assertEquals("15", normal.get(0).getParam("[CALC_CHARGE]"));
		assertEquals("0", normal.get(0).getParam("[ABN_TYPE]"));
	}

	// ---- Section

	private static SectionEntity section(String tariffId, String conditionId) {
		SectionEntity s = new SectionEntity();
		s.setPricingSectionId("S" + tariffId);
		s.setTariffId(tariffId);
		s.setConditionId(conditionId);
		s.setPricingRefObjectCode("[AMOUNT]");
		s.setAcctItemTypeId("1");
		return s;
	}

	/**
	 * The helper asserts that calc reports success before it reads [CALC_CHARGE].
	 */
	private static String charge(String tariffId, String amount) {
		DataPrepareEntity d = record("[AMOUNT]", amount);
		assertTrue(new Section().calc(section(tariffId, null), d));
		return d.getParam("[CALC_CHARGE]");
	}

	@Test
	public void bandsChargeTheUsageBelowInsideAndAboveThem() {
		// 15 is above [0,10] (10 x 1), inside [10,20] (5 x 10) and below [20,30] (0 x 100)
		assertEquals("60", charge("9910", "15"));
	}

	@Test
	public void tailModesTruncateRoundUpAndRound() {
		// 5 x 0.25 = 1.25 and 7 x 0.25 = 1.75
		assertEquals("1", charge("9921", "5"));
		// Tail mode 1 truncates: 1.25 and 1.75 both give 1.
		assertEquals("1", charge("9921", "7"));
		// Tail mode 2 rounds up: both give 2.
		assertEquals("2", charge("9922", "5"));
		assertEquals("2", charge("9922", "7"));
		// Tail mode 3 rounds to nearest: 1.25 gives 1 and 1.75 gives 2.
		assertEquals("1", charge("9923", "5"));
		assertEquals("2", charge("9923", "7"));
	}

	@Test
	public void usageIsRoundedUpToWholeRateUnits() {
		// 61 units at 60 per unit round up to 2 units, times rate 1 gives 2.
		assertEquals("2", charge("9930", "61"));
	}

	@Test
	public void sectionWithoutTariffRowsDoesNotPrice() {
		// Tariff 9999 has no rows, so calc returns false.
		assertFalse(new Section().calc(section("9999", null), record("[AMOUNT]", "5")));
	}

	// ---- SectionCondition

	private static boolean holds(String a, String b, String c) {
		// Tariff 1000 does not matter here; only condition 9940 on [T_A], [T_B] and [T_C] is
		// judged.
		return new SectionCondition().judgeSectionCondition(section("1000", "9940"),
				record("[T_A]", a, "[T_B]", b, "[T_C]", c));
	}

	@Test
	public void conditionsInsideAGroupAreAnded() {
		// With [T_B] 0, group 1 fails on its second condition, and [T_C] 0 fails group 2; raising
		// [T_B] to 2 makes group 1 hold.
		assertFalse(holds("2", "0", "0"));
		assertTrue(holds("2", "2", "0"));
	}

	@Test
	public void groupsAreOred() {
		// Group 1 fails, but group 2 ([T_C] = 1) alone makes the condition hold.
		assertTrue(holds("0", "0", "1"));
	}

	@Test
	public void conditionOnAValueThatCannotBeLookedUpDoesNotHold() {
		// [T_BROKEN] is keyed by [T_A]; the failing lookup must make '!=' false, not compare a
		// missing value.
		assertFalse(new SectionCondition().judgeSectionCondition(section("1000", "9941"), record("[T_A]", "1")));
	}

	// ---- SplitCalcList (example section 800: month 1 takes [CALC_CHARGE]*0.6 of 2 months)

	private static List<DataPrepareEntity> split(String sumEventType) {
		return split("800", sumEventType);
	}

	private static List<DataPrepareEntity> split(String sectionId, String sumEventType) {
		// Every split starts from charge 11 in month 201812.
		return new SplitCalcList().splitList(Collections.singletonList(record("[PRICING_SECTION_ID]", sectionId,
				"[CALC_CHARGE]", "11", "[MONTH_ID]", "201812", "[SUM_EVENT_TYPE]", sumEventType)));
	}

	@Test
	public void lastSettleMonthTakesTheRemainder() {
		List<DataPrepareEntity> months = split("48A");
		assertEquals(2, months.size());
		// 11 x 0.6 = 6.6 gives 7 in the first month, and the last month takes the remainder 11 - 7
		// = 4 in 201901, across the year end.
		assertEquals("7", months.get(0).getParam("[CALC_CHARGE]"));
		assertEquals("201812", months.get(0).getParam("[BILLING_CYCLE_ID]"));
		assertEquals("4", months.get(1).getParam("[CALC_CHARGE]"));
		assertEquals("201901", months.get(1).getParam("[BILLING_CYCLE_ID]"));
		assertEquals("1100", months.get(1).getParam("[SETTLE_METHOD_ID]"));
	}

	@Test
	public void event48BIsNotSplit() {
		List<DataPrepareEntity> months = split("48B");
		assertEquals(2, months.size());
		// For 48B the full 11 is copied into each of the two months instead of being divided.
		assertEquals("11", months.get(0).getParam("[CALC_CHARGE]"));
		assertEquals("11", months.get(1).getParam("[CALC_CHARGE]"));
	}

	@Test
	public void monthWhoseFormulaFailsIsMarked24() {
		List<DataPrepareEntity> months = split("9809", "48A");
		// Detail 9811's formula '2+' fails, so only that month is marked 24; 9812 has no formula
		// and takes the remainder with 0.
		assertEquals("24", months.get(0).getParam("[ABN_TYPE]"));
		assertEquals("0", months.get(1).getParam("[ABN_TYPE]"));
	}
}
