/*
 * Holds two lookup tables for settlement: pricing section to settle-method rows, and settle method
 * to condition rows. Each table is an ArrayListMultimap filled from a named query. load fills both
 * once, and refreshAll reloads them for a new message id while the getters serve a snapshot held
 * in the Mid maps. The two public loaders and the setters can also be called directly, outside the
 * hasInit check and the flag switching done by load and refreshAll.
 */
package com.zenronix.lbs.calc.loadparam;

import com.google.common.collect.ArrayListMultimap;
import com.zenronix.common.db.DBManager;
import com.zenronix.common.util.LBSException;
import com.zenronix.lbs.calc.settle.SectionSettleMethodRelEntity;
import com.zenronix.lbs.calc.settle.SettleMethodConditionRelEntity;
import com.zenronix.lbs.calc.util.LBSCalcConstDef;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class LoadSettleParam {
	private static Logger logger = Logger.getLogger(LoadSettleParam.class);
	/**
	 * Set true before loading and reset by either loader on a caught query failure. refreshAll
	 * reads it to decide whether to record the message id.
	 */
	private static boolean hasInit = false;
	/**
	 * Volatile so that the unsynchronized getters see each switch. Only REFRESH_ING makes them
	 * return the Mid maps.
	 */
	private static volatile String freshFlag = LBSCalcConstDef.REFRESH_NO;
	private static String lastMsgId = "0";
	
	/**
	 * Keyed by column 0, the pricing section id. Every row is kept, so one section can have
	 * several entries in query order.
	 */
	private static ArrayListMultimap<String, SectionSettleMethodRelEntity> sectionSettleMethodRelMap = ArrayListMultimap.create();// 定价段与结算周期关系
	/**
	 * Empty outside refreshAll: copy() fills it and clear() empties it.
	 */
	private static ArrayListMultimap<String, SectionSettleMethodRelEntity> sectionSettleMethodRelMapMid = ArrayListMultimap.create();// 定价段与结算周期关系
	
	private static ArrayListMultimap<String, SettleMethodConditionRelEntity> settleMethodConditionRelMap = ArrayListMultimap.create();// 定价段结算触发条件与结算周期关系
	private static ArrayListMultimap<String, SettleMethodConditionRelEntity> settleMethodConditionRelMapMid = ArrayListMultimap.create();// 定价段结算触发条件与结算周期关系


	/**
	 * Loads only once, until refreshAll resets hasInit. A failed query is caught and logged, keeps
	 * the map as it was and sets hasInit back to false, so the load runs again. Other runtime
	 * errors, such as a short row, propagate.
	 */
	public synchronized static void load() {
		if (hasInit) {
			return;
		}
		hasInit = true;
		loadSectionSettleMethodRel();
		loadSettleMethodConditionRel();
	}

	/**
	 * Needs at least six columns per row. A shorter row throws ArrayIndexOutOfBoundsException,
	 * which is not caught here and leaves the map partly filled.
	 */
	public static void loadSectionSettleMethodRel() {
		try {
			logger.info("begin load section settle method rel");
			List<String[]> resultList = DBManager.getInstance().getListBySqlCodeNamedSql(
					"PARAM_SECTION_SETTLE_METHOD_REL", new HashMap<String, String>());
			if (sectionSettleMethodRelMap.size() > 0)
				sectionSettleMethodRelMap.clear();
			for (int i = 0; i < resultList.size(); i++) {
				String[] data = resultList.get(i);
				SectionSettleMethodRelEntity sectionSettleMethodRel = new SectionSettleMethodRelEntity();
				sectionSettleMethodRel.setPricingSectionId(data[0]);
				sectionSettleMethodRel.setSettleMethodId(data[1]);
				sectionSettleMethodRel.setTotalMonth(data[2]);
				sectionSettleMethodRel.setSettleMethodDetailId(data[3]);
				sectionSettleMethodRel.setMonth(data[4]);
				sectionSettleMethodRel.setSettleFormula(data[5]);
				// Rows with equal section ids are appended, not replaced. For example, rows (S1,
				// M1) and (S1, M2) make get("S1") return a list of two entities.
				sectionSettleMethodRelMap.put(data[0], sectionSettleMethodRel);
			}
			// size() counts entries, not distinct keys, so the two S1 rows above log a total of 2.
			logger.info("end load section settle method rel,total [" + sectionSettleMethodRelMap.size() + "] records");
		} catch (LBSException e) {
			logger.error("load section settle method rel error " + e.getMessage());
			hasInit = false;
		}
	}

	/**
	 * Same pattern as the section loader, over eight columns and keyed by column 0, the settle
	 * method id. Each method therefore collects all of its condition rows.
	 */
	public static void loadSettleMethodConditionRel() {
		try {
			logger.info("begin load settle method condition rel");
			List<String[]> resultList = DBManager.getInstance().getListBySqlCodeNamedSql(
					"PARAM_SETTLE_METHOD_CONDITION_REL", new HashMap<String, String>());
			if (settleMethodConditionRelMap.size() > 0)
				settleMethodConditionRelMap.clear();
			for (int i = 0; i < resultList.size(); i++) {
				String[] data = resultList.get(i);
				SettleMethodConditionRelEntity settleMethodConditionRel = new SettleMethodConditionRelEntity();
				settleMethodConditionRel.setSettleMethodId(data[0]);
				settleMethodConditionRel.setSettleConditionId(data[1]);
				settleMethodConditionRel.setGroupId(data[2]);
				settleMethodConditionRel.setSettleConditionName(data[3]);
				settleMethodConditionRel.setLeftFormula(data[4]);
				settleMethodConditionRel.setOpt(data[5]);
				settleMethodConditionRel.setRightFormula(data[6]);
				settleMethodConditionRel.setState(data[7]);
				settleMethodConditionRelMap.put(data[0], settleMethodConditionRel);

			}
			logger.info("end load settle method condition,total [" + settleMethodConditionRelMap.size() + "] records");
		} catch (LBSException e) {
			logger.error("load settle method condition error " + e.getMessage());
			hasInit = false;
		}
	}

	/**
	 * Returns the shared map object, not a copy.
	 */
	public static ArrayListMultimap<String, SectionSettleMethodRelEntity> getSectionSettleMethodRelMap() {
		if (freshFlag.equals(LBSCalcConstDef.REFRESH_ING)) {
			return sectionSettleMethodRelMapMid;
		}
		return sectionSettleMethodRelMap;
	}

	/**
	 * Replaces the live map object and leaves the Mid map untouched. The next load clears and
	 * refills whatever map is set here.
	 */
	public static void setSectionSettleMethodRelMap(
			ArrayListMultimap<String, SectionSettleMethodRelEntity> sectionSettleMethodRelMap) {
		LoadSettleParam.sectionSettleMethodRelMap = sectionSettleMethodRelMap;
	}

	public static ArrayListMultimap<String, SettleMethodConditionRelEntity> getSettleMethodConditionRelMap() {
		if (freshFlag.equals(LBSCalcConstDef.REFRESH_ING)) {
			return settleMethodConditionRelMapMid;
		}
		return settleMethodConditionRelMap;
	}

	public static void setSettleMethodConditionRelMap(
			ArrayListMultimap<String, SettleMethodConditionRelEntity> settleMethodConditionRelMap) {
		LoadSettleParam.settleMethodConditionRelMap = settleMethodConditionRelMap;
	}

	/**
	 * Skips a repeated message id. The snapshot is copied, then the flag is set to "2" while
	 * load() refills the live maps, then the flag is reset and the snapshot is emptied. The id is
	 * stored only when the reload succeeded, so the same message retries a failed one.
	 */
	public synchronized static void refreshAll(String curMsgId) {
		if (!lastMsgId.equals(curMsgId)) {
			freshFlag = LBSCalcConstDef.REFRESH_COPY;
			copy();
			freshFlag = LBSCalcConstDef.REFRESH_ING;
			hasInit = false;
			load();
			freshFlag = LBSCalcConstDef.REFRESH_NO;
			clear();
			if (hasInit) {
				lastMsgId = curMsgId;
			}
		}
	}

	/**
	 * Multimap putAll appends entries, so a snapshot taken into a non-empty Mid map would hold
	 * duplicates. clear() at the end of each refresh keeps the Mid maps empty.
	 */
	private static void copy() {
		sectionSettleMethodRelMapMid.putAll(sectionSettleMethodRelMap);
		settleMethodConditionRelMapMid.putAll(settleMethodConditionRelMap);
	}

	private static void clear() {
		sectionSettleMethodRelMapMid.clear();
		settleMethodConditionRelMapMid.clear();
	}
}
