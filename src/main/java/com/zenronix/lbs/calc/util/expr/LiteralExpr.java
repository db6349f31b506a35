/*
 * Wraps a fixed number that value() returns unchanged on every evaluation.
 */
package com.zenronix.lbs.calc.util.expr;

class LiteralExpr extends Expr {
	double v;

	LiteralExpr(double v) {
		this.v = v;
	}

	public double value() {
		return v;
	}
}
