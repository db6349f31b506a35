/*
 * Holds one node of a rule tree for an event type as plain string fields with getters and setters:
 * a left formula, an operator and a right formula, a parent id, a priority, a leaf flag and a list
 * of child nodes. A node is linked both ways, upward by the parent's id in upEventTypeRuleTreeId
 * and downward by direct references in children, and this class never sets either link from the
 * other.
 */
package com.zenronix.lbs.calc.entity;

import java.io.Serializable;
import java.util.List;

public class EventTypeRuleTreeEntity implements Serializable {
	
	private static final long serialVersionUID = -413631800422605447L;

	private String eventTypeRuleTreeId;
	
	private String eventTypeRuleTreeName;
	
	private String eventTypeId;
	
	private String comtype;
	
	private String leftFormula;
	
	private String opt;
	
	private String rightFormula;
	
	private String upEventTypeRuleTreeId;
	
	private String priority;
	
	/**
	 * Kept as a string flag, and nothing in this class checks it against whether children is
	 * empty.
	 */
	private String isLeaf;
	
	/**
	 * Stays null until setChildren is called, so code walking the tree must treat null as no
	 * children. The list is stored as given, not copied, so later changes to it show through the
	 * node, and serializing a node also serializes its whole subtree.
	 */
	private List<EventTypeRuleTreeEntity> children;

	
	
	public List<EventTypeRuleTreeEntity> getChildren() {
		return children;
	}

	public void setChildren(List<EventTypeRuleTreeEntity> children) {
		this.children = children;
	}

	public String getEventTypeRuleTreeId() {
		return eventTypeRuleTreeId;
	}

	public void setEventTypeRuleTreeId(String eventTypeRuleTreeId) {
		this.eventTypeRuleTreeId = eventTypeRuleTreeId;
	}

	public String getEventTypeRuleTreeName() {
		return eventTypeRuleTreeName;
	}

	public void setEventTypeRuleTreeName(String eventTypeRuleTreeName) {
		this.eventTypeRuleTreeName = eventTypeRuleTreeName;
	}

	public String getEventTypeId() {
		return eventTypeId;
	}

	public void setEventTypeId(String eventTypeId) {
		this.eventTypeId = eventTypeId;
	}

	public String getComtype() {
		return comtype;
	}

	public void setComtype(String comtype) {
		this.comtype = comtype;
	}

	public String getLeftFormula() {
		return leftFormula;
	}

	public void setLeftFormula(String leftFormula) {
		this.leftFormula = leftFormula;
	}

	public String getOpt() {
		return opt;
	}

	public void setOpt(String opt) {
		this.opt = opt;
	}

	public String getRightFormula() {
		return rightFormula;
	}

	public void setRightFormula(String rightFormula) {
		this.rightFormula = rightFormula;
	}

	public String getUpEventTypeRuleTreeId() {
		return upEventTypeRuleTreeId;
	}

	public void setUpEventTypeRuleTreeId(String upEventTypeRuleTreeId) {
		this.upEventTypeRuleTreeId = upEventTypeRuleTreeId;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getIsLeaf() {
		return isLeaf;
	}

	public void setIsLeaf(String isLeaf) {
		this.isLeaf = isLeaf;
	}
	

}
