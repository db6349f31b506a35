/*
 * Decides whether a record meets the settlement conditions set up for a settlement method.
 * judgeSettleCondition loads that method's condition rows and buckets them by method id and group
 * id. It then asks judgeSettleConditionGroup about each bucket in turn. Every row in a bucket must
 * hold, and the first bucket that holds makes the whole check pass. Each failing row's name is
 * written into the record's [REASON] parameter.
 */
package com.zenronix.lbs.calc.settle;

import com.google.common.collect.ArrayListMultimap;
import com.zenronix.common.util.CompareUtil;
import com.zenronix.common.util.ExpressUtil;
import com.zenronix.common.util.StringCommon;
import com.zenronix.lbs.calc.entity.DataPrepareEntity;
import com.zenronix.lbs.calc.loadparam.LoadSettleParam;
import com.zenronix.lbs.calc.util.expr.Parser;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * <p>
 * <b>文件名称</b>：SettleCondition.java
 * </p>
 */
public class SettleCondition
{
	private static Logger logger = Logger.getLogger(SettleCondition.class);
	
	/**
	 * <p>
	 * <b>Description</b>:核对清算条件 <br>
	 * </p>
	 * 
	 * @param settleMethodId 清算方式
	 * @param dataPrepare
	 * @return boolean true:清算条件成功 false:清算条件失败
	 * @throws Exception
	 */
	public boolean judgeSettleCondition(String settleMethodId, DataPrepareEntity dataPrepare)
			throws Exception {
		// Rows come from the preloaded parameter map, keyed by settlement method id.
		ArrayListMultimap<String, SettleMethodConditionRelEntity> settleConditionMap =
				LoadSettleParam.getSettleMethodConditionRelMap();
		// settleCondition对应于清算条件关系中的一行
		Collection<SettleMethodConditionRelEntity> settleConditions =
				settleConditionMap.get(settleMethodId);
		// 将同一组合条件groupid的settleCondition集合
		ArrayListMultimap<String, SettleMethodConditionRelEntity> settleConditionGroupMap =
				ArrayListMultimap.create();

		// 无组合条件直接返回true
		if (settleConditions == null || settleConditions.size() == 0) {
			// A method with no configured rows places no restriction, so the record passes.
			return true;
		}
		for (SettleMethodConditionRelEntity settleCondition : settleConditions) {
			// The key joins method id and group id. For example, rows A and B in group 1 and row C
			// in group 2 give buckets "M|1"={A,B} and "M|2"={C}, so the method passes when (A and
			// B) or C holds.
			settleConditionGroupMap.put(settleCondition.getSettleMethodId() + "|"
					+ settleCondition.getGroupId(), settleCondition);
		}
		// 判断结果
		boolean result = false;
		Set<String> keySet = settleConditionGroupMap.keySet();
		for (String key : keySet) {
			Collection<SettleMethodConditionRelEntity> sectionConditionGroup =
					settleConditionGroupMap.get(key);
			// A group that fails still leaves its failing row's name in [REASON], even when a
			// later group passes.
			result = judgeSettleConditionGroup(sectionConditionGroup, dataPrepare);
			if (result) {
				logger.info("judge settle method : [" + settleMethodId + "] condition successed");
				return result;
			}
		}
		logger.info("judge settle method : [" + settleMethodId + "] condition failed");
		return false;
	}

	/**
	 * <p>
	 * <b>Description</b>:组合条件校验 <br>
	 * </p>
	 * 
	 * @param settleConditionGroup
	 * @param dataPrepare
	 * @return boolean 
	 */
	private boolean judgeSettleConditionGroup(Collection<SettleMethodConditionRelEntity> settleConditionGroup,
			DataPrepareEntity dataPrepare) {
		try {
			@SuppressWarnings("unused")
			ExpressUtil expressUtil = new ExpressUtil();
			// Rows are ANDed and the loop stops at the first failing row, so only that row's name
			// is recorded for this group.
			for (SettleMethodConditionRelEntity settleCondition : settleConditionGroup) {
				String leftFormula = settleCondition.getLeftFormula();
				leftFormula = dataPrepare.replaceParam("left formula", leftFormula);
				// After parameter substitution, an arithmetic string is evaluated to a double and
				// turned back into text before the comparison, e.g. "10+5" becomes "15.0".
				if (StringCommon.isFormula(leftFormula)) {
					// 计算数学表达式值
					leftFormula = String.valueOf(Parser.calc(leftFormula));
				}

				String rightFormula = settleCondition.getRightFormula();

				rightFormula = dataPrepare.replaceParam("right formula", rightFormula);
				if (StringCommon.isFormula(rightFormula)) {
					// 计算数学表达式值
					rightFormula = String.valueOf(Parser.calc(rightFormula));
				}
				boolean compareResult =
						CompareUtil.compare(leftFormula, settleCondition.getOpt(), rightFormula);
				if (!compareResult) {
					// Names from several failing groups pile up comma-separated: the first sets
					// "nameA", and a later one makes it "nameA,nameB".
					String reason = dataPrepare.getParam("[REASON]");
					if (reason == null || reason.equals("")) {
						dataPrepare.addParam("[REASON]", settleCondition.getSettleConditionName());
					} else {
						dataPrepare.addParam("[REASON]", reason + ","
								+ settleCondition.getSettleConditionName());
					}
					return false;
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			logger.info("settle condition calc failed");
			// An error in substitution, evaluation or comparison counts as the group not holding,
			// and no reason is recorded for it.
			return false;
		}
		return true;
	}
}
