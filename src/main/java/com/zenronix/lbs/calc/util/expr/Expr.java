package com.zenronix.lbs.calc.util.expr;

/**
 * A node of a parsed formula. Evaluating a node evaluates the nodes below it.
 */
public abstract class Expr {
	/** Returns the numeric value of this node. */
	public abstract double value();
}
