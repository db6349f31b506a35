/*
 * Picks an event type for one prepared message by walking configured rule trees depth-first.
 * eventAdp fetches the root nodes for the message's [SERVICE_CLASS] and hands each to
 * getEventTypeId, which descends only through nodes whose rule passes and stops at the first
 * passing node that has no children. The fields find and finalEventTypeId carry that result out of
 * the recursion. judgeEventTypeRule fills message parameters into both formulas, evaluates them
 * except for IN and NOT IN, and compares them. The result goes back into the DataPrepareEntity as
 * [EVENT_TYPE_ID] and [SUM_EVENT_TYPE], or as an abnormal type when no leaf matches.
 */
package com.zenronix.lbs.calc.event;

import com.zenronix.common.util.CompareUtil;
import com.zenronix.common.util.StringCommon;
import com.zenronix.lbs.calc.entity.DataPrepareEntity;
import com.zenronix.lbs.calc.entity.EventTypeRuleTreeEntity;
import com.zenronix.lbs.calc.loadparam.LoadEventParam;
import com.zenronix.lbs.calc.util.LogUtil;
import com.zenronix.lbs.calc.util.expr.Parser;
import com.zenronix.lbs.calc.util.LBSCalcConstDef;

import java.util.List;

import org.apache.log4j.Logger;

public class EventWork {
	/**
	 * These two fields hold the search result across recursive calls and are never reset, so one
	 * instance serves a single eventAdp call.
	 */
	private boolean find = false;
	private String finalEventTypeId = "";
	
	private static Logger logger = Logger.getLogger(EventWork.class);
	private DataPrepareEntity dataPrepare = null;

	public EventWork(DataPrepareEntity dataPrepare) {
		this.dataPrepare = dataPrepare ;

	}

	/**
	 * 事件适配
	 * **/
	public void eventAdp() {
		logger.info("[" + dataPrepare.getBusiSessionId() + "]" + "------------start find event --------------------- !");
		
		// A message that already carries an event type id keeps it and no tree is searched.
		if(!StringCommon.isNull(dataPrepare.getParam("[EVENT_TYPE_ID]"))){
			return;
		}
		// Roots are tried in list order and the first one that yields a passing leaf wins.
		List<EventTypeRuleTreeEntity> tmpEventTree = LoadEventParam.getEventTypeRuleTreeList(dataPrepare.getParam("[SERVICE_CLASS]")) ;
		for (EventTypeRuleTreeEntity rootEvent:tmpEventTree){
			getEventTypeId(rootEvent) ;
			if(find) break ;
		}
		
		if(find) {
			logger.info(LogUtil.format(dataPrepare.getMsgId(),dataPrepare.getServiceId(),dataPrepare.getBusiSessionId(), LBSCalcConstDef.STEP_FMT, "event result EVENT_TYPE_ID[" + finalEventTypeId +"]"));
			dataPrepare.addParam("[EVENT_TYPE_ID]", finalEventTypeId);
			dataPrepare.addParam("[SUM_EVENT_TYPE]", LoadEventParam.getEventTypeMap().get(finalEventTypeId).getEventType());
		}else {
			logger.error("[" + dataPrepare.getBusiSessionId() + "]can't find event !" );
			// No root led to a passing leaf, so the message is marked with ABN_TYPE_10 instead of
			// an event type.
			dataPrepare.addParam("[ABN_TYPE]", LBSCalcConstDef.ABN_TYPE_10);
		}
	}
	
	/**
	 * 递归查找符合条件的事件
	 * **/
	private void getEventTypeId(EventTypeRuleTreeEntity  node) {
		// Short-circuits sibling subtrees once a leaf has been chosen anywhere in the search.
		if(find) {
			return ;
		}
		boolean result = judgeEventTypeRule(node);
		logger.info("[" + dataPrepare.getBusiSessionId() + "]" + "judge event type condition [" +node.getEventTypeRuleTreeId() +"] result is " + result);
		// A failing node prunes its whole subtree; a passing inner node only leads somewhere
		// through its children. Example: root passes, child A fails, child B passes and has no
		// children, so B's event type id is taken.
		if(result && node.getChildren() != null &&  node.getChildren().size() > 0) {
			for(EventTypeRuleTreeEntity childNode:node.getChildren()){
				getEventTypeId(childNode);
				if(find) break;
			}
		}else if(result && (node.getChildren() == null ||  node.getChildren().size() < 1)) {
			find = true;
			finalEventTypeId = node.getEventTypeId();
		}
	}

	/**
	 * Any exception while substituting, evaluating or comparing is logged and counted as false, so
	 * a broken rule only prunes its own branch.
	 */
	private boolean judgeEventTypeRule(EventTypeRuleTreeEntity eventTypeRuleTree) {
		try {
			// 替换参数
			String leftFormula = eventTypeRuleTree.getLeftFormula();
			leftFormula = dataPrepare.replaceParam("left formula ",leftFormula);
			
			// Upper-casing makes the operator match regardless of how it was configured.
			String comOperators=eventTypeRuleTree.getOpt().toUpperCase();
			
			// For IN and NOT IN the substituted text goes to the comparison as is; other operators
			// evaluate it with Parser when isNeedCalc reports it is an expression.
			if(!"IN".equals(comOperators)) {
				if(!"NOT IN".equals(comOperators)) {
					if(Parser.isNeedCalc(leftFormula)) {
						leftFormula = String.valueOf(Parser.calc(leftFormula));
					}
				}
			}
			
			String rightFormula = eventTypeRuleTree.getRightFormula();
			rightFormula = dataPrepare.replaceParam("right formula ",rightFormula);
			if(!"IN".equals(comOperators)) {
				if(!"NOT IN".equals(comOperators)) {
					if(Parser.isNeedCalc(rightFormula)) {
						rightFormula = String.valueOf(Parser.calc(rightFormula));
					}
				}
			}
					
			return CompareUtil.compare(leftFormula, comOperators, rightFormula);
			
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("[" + dataPrepare.getBusiSessionId() + "]" + "event type condition calc failed");
		}
		return false;
	}
}
