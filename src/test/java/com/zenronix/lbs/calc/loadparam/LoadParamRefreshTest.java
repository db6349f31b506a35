/*
 * Checks that refreshing every parameter cache with a fresh "0" message keeps the loaded
 * parameters when the queries fail. It also checks that the same message id is run again
 * afterwards, rather than taken as done. The test corrupts the registered SQL, refreshes, restores
 * it with an empty result, and refreshes again with the same id. It compares the sizes of all
 * caches, as one string, after each step.
 */
package com.zenronix.lbs.calc.loadparam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zenronix.common.db.DBManager;
import com.zenronix.lbs.calc.ExampleData;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The refresh of every parameter cache (a fresh "0" message) while the parameter queries fail.
 */
public class LoadParamRefreshTest {
	@BeforeClass
	public static void setUp() throws Exception {
		ExampleData.load();
		// Every cache is filled before the test so that sizes() starts from loaded, non-empty
		// maps.
		LoadFmtParam.loadServiceParam();
		LoadRefObject.loadRefObj();
		LoadRataObject.loadRataObj();
		LoadEventParam.loadEventTypeRuleTree();
		LoadCalcParam.load();
		LoadSettleParam.load();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// The test rewrites SYS_SQL_INFO, so the example data is loaded again for later test
		// classes.
		ExampleData.load();
	}

	/** Sets SQL_DESC of every parameter query of the registry to the given expression. */
	private static void queries(String sqlDesc) {
		// sqlDesc is an SQL expression applied to SQL_DESC itself, so CONCAT or REPLACE edits each
		// query's own text.
		ExampleData.sql("UPDATE SYS_SQL_INFO SET SQL_DESC = " + sqlDesc
				+ " WHERE SQL_CODE LIKE 'PARAM%' OR SQL_CODE = 'LOADNOTICEDEF'");
		// DBManager keeps each code's SQL until this map is cleared; without clearing, the loaders
		// would keep running the old text.
		DBManager.getInstance().getSqlmap().clear();
	}

	private static void refreshAll(String msgId) {
		LoadFmtParam.refreshAll(msgId);
		LoadRefObject.refreshAll(msgId);
		LoadRataObject.refreshAll(msgId);
		LoadEventParam.refreshAll(msgId);
		LoadCalcParam.refreshAll(msgId);
		LoadSettleParam.refreshAll(msgId);
	}

	/**
	 * The sizes are joined as "[a, b, ...]", so one assertEquals compares every cache at once.
	 */
	private static String sizes() throws Exception {
		return Arrays.asList(LoadFmtParam.getServiceDefineMap().size(), LoadFmtParam.getServiceStructMap().size(),
				LoadFmtParam.getSuccessNoticeMap().size(), LoadRefObject.getRefObjectEntityMap().size(),
				LoadRataObject.getRataEntityMap().size(), LoadEventParam.getEventTypeMap().size(),
				LoadEventParam.getEventTypeRuleTreeList("0").size(), LoadCalcParam.getOfferPlanMap().size(),
				LoadCalcParam.getOfferDefMap().size(), LoadCalcParam.getStrategyMap().size(),
				LoadCalcParam.getSectionALLMap().size(), LoadCalcParam.getSectionConditionMap().size(),
				LoadCalcParam.getTariffMap().size(), LoadCalcParam.getBaseRwChannelOfferMap().size(),
				LoadSettleParam.getSectionSettleMethodRelMap().size(),
				LoadSettleParam.getSettleMethodConditionRelMap().size()).toString();
	}

	@Test
	public void failedReloadKeepsTheParametersAndTheSameMessageRetriesIt() throws Exception {
		String loaded = sizes();
		// \b0\b finds a standalone zero: "[3, 10]" passes and "[3, 0]" fails. Every cache must be
		// non-empty for the final all-zero check to prove a reload.
		assertFalse(loaded, loaded.matches(".*\\b0\\b.*"));
		// ' LIMIT x' makes every parameter query invalid.
		queries("CONCAT(SQL_DESC, ' LIMIT x')");
		refreshAll("m1");
		assertEquals(loaded, sizes());
		// The appended text becomes ' LIMIT 0', so the queries run again but return no rows.
		queries("REPLACE(SQL_DESC, ' LIMIT x', ' LIMIT 0')");
		refreshAll("m1");
		// Each number becomes 0, so "[3, 12]" turns into "[0, 0]"; a match shows the second "m1"
		// refresh ran and replaced each cache.
		assertEquals(loaded.replaceAll("\\d+", "0"), sizes());
	}
}
