/*
 * Decides whether a section's conditions hold for a record. The section's conditions are grouped
 * by group id: a group holds when all of its comparisons hold, and the section holds when any one
 * group holds. Each comparison fills params from the record into both sides, evaluates arithmetic
 * sides with Parser unless the operator is IN or NOT IN, and then compares the sides with
 * CompareUtil. A section with no conditions always holds.
 */
package com.zenronix.lbs.calc.pricing;

import com.google.common.collect.ArrayListMultimap;
import com.zenronix.common.util.CompareUtil;
import com.zenronix.lbs.calc.entity.DataPrepareEntity;
import com.zenronix.lbs.calc.entity.SectionConditionEntity;
import com.zenronix.lbs.calc.entity.SectionEntity;
import com.zenronix.lbs.calc.loadparam.LoadCalcParam;
import com.zenronix.lbs.calc.util.expr.Parser;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 定价单元条件处理类
 * 
 */
public class SectionCondition {

	private static Logger logger = Logger.getLogger(SectionCondition.class);

	public SectionCondition() {

	}

	/**
	 * 处理某个定价单元条件
	 * 
	 * @param dataPrepare
	 * @param section
	 * @return
	 */
	public boolean judgeSectionCondition(SectionEntity section,
			DataPrepareEntity dataPrepare) {

		String sectionId = section.getPricingSectionId();

		ArrayListMultimap<String, SectionConditionEntity> sectionConditionMap = LoadCalcParam
				.getSectionConditionMap();

		// ArrayListMultimap.get returns an empty collection rather than null for an unknown key,
		// so a condition id with no entries makes the section pass.
		Collection<SectionConditionEntity> sectionConditions = sectionConditionMap
				.get(section.getConditionId());

		ArrayListMultimap<String, SectionConditionEntity> sectionConditionGroupMap = ArrayListMultimap
				.create();

		if (sectionConditions == null || sectionConditions.size() == 0) {
			// 定价单元没有条件返回真
			return true;
		}

		String key = "";
		// 按组ID存放
		for (SectionConditionEntity sectionCondition : sectionConditions) {
			// Every key starts with the same section id, so the grouping is effectively by group
			// id alone.
			key = sectionId + "|" + sectionCondition.getGroupId();
			sectionConditionGroupMap.put(key, sectionCondition);
		}

		Set<String> keySet = sectionConditionGroupMap.keySet();
		Iterator<String> it = keySet.iterator();
		// The first group whose conditions all hold returns true; false comes back only after
		// every group has failed.
		while (it.hasNext()) {
			key = it.next();
			Collection<SectionConditionEntity> sectionConditionGroup = sectionConditionGroupMap
					.get(key);
			// 组内是"与"运算
			boolean conditionGroupFlag = judgeSectionConditionGroup(
					sectionConditionGroup, dataPrepare);
			if (conditionGroupFlag) {
				// 组间是"或"的运算
				logger.info("["
						+ dataPrepare.getBusiSessionId()
						+ "]"
						+ "judge section : ["
						+ section.getPricingSectionId()
						+ "] condition is established");
				return conditionGroupFlag;
			}
		}

		logger.info("["
				+ dataPrepare.getBusiSessionId()
				+ "]"
				+ "judge section : ["
				+ section.getPricingSectionId()
				+ "] condition is not established");
		return false;
	}

	/**
	 * 判断条件公式内的算式
	 * 
	 * @param sectionConditionGroup
	 * @param dataPrepare
	 * @return
	 */
	private boolean judgeSectionConditionGroup(
			Collection<SectionConditionEntity> sectionConditionGroup,
			DataPrepareEntity dataPrepare) {
		try {
			for (SectionConditionEntity sectionCondition : sectionConditionGroup) {
				logger.info("groupId:" + sectionCondition.getGroupId()
						+ ",groupSeq:" + sectionCondition.getGroupSeq());
				String leftFormula = sectionCondition.getLeftFormula();
				leftFormula = dataPrepare.replaceParam("left formula",
						leftFormula);
				// The upper-cased operator is used only for the IN/NOT IN checks; CompareUtil
				// still receives the operator in its original case.
				String comOperators = sectionCondition.getComOperators()
						.toUpperCase();
				logger.info("Operator:" + comOperators);
			
				// IN and NOT IN sides stay as substituted text. For other operators, a side that
				// Parser flags as an expression is replaced by its double value as text, for
				// example "5.0".
				if (!"IN".equals(comOperators)
						&& !"NOT IN".equals(comOperators)) {
					if (Parser.isNeedCalc(leftFormula)) {
						leftFormula = String.valueOf(Parser.calc(leftFormula));
					} 
				}

				String rightFormula = sectionCondition.getRightFormula();
				rightFormula = dataPrepare.replaceParam("right formula",
						rightFormula);
				if (!"IN".equals(comOperators)
						&& !"NOT IN".equals(comOperators)) {
					if (Parser.isNeedCalc(rightFormula)) {
						rightFormula = String.valueOf(Parser.calc(rightFormula)
						);
					} 
				}
				boolean result = CompareUtil.compare(leftFormula,
						sectionCondition.getComOperators(), rightFormula);
				logger.info("Compare result:" + result);
				// The first false comparison ends the group.
				if (!result) {
					// 组内为"与"运算
					return false;
				}
			}
		} catch (Exception exception) {
			logger.error(
					"[" + dataPrepare.getBusiSessionId()
							+ "]section condition calc failed", exception);
			// Any exception, including a null operator, fails only this group;
			// judgeSectionCondition still tries the remaining groups.
			return false;
		}
		return true;
	}

	
	
}
