/*
 * Applies one single-argument math operation, chosen by an integer operator code, to the value of
 * a child expression.
 */
package com.zenronix.lbs.calc.util.expr;

class UnaryExpr extends Expr {
	int rator;
	Expr rand;

	UnaryExpr(int rator, Expr rand) {
		this.rator = rator;
		this.rand = rand;
	}

	public double value() {
		// The operand is evaluated before the code is checked, so even an unknown code evaluates
		// rand first.
		double arg = rand.value();

		switch (rator) {
		case 109:
			return -arg;
		case 111:
			return Math.sin(arg);
		case 105:
			return Math.cos(arg);
		case 113:
			return Math.tan(arg);
		case 102:
			return Math.asin(arg);
		case 101:
			return Math.acos(arg);
		case 103:
			return Math.atan(arg);
		case 112:
			return Math.sqrt(arg);
		case 110:
			// Math.rint rounds to the nearest integer with ties going to the even one, so 2.5
			// gives 2.0 and 3.5 gives 4.0.
			return Math.rint(arg);		
		case 104:
			return Math.ceil(arg);
		case 107:
			return Math.floor(arg);
		case 100:
			return Math.abs(arg);
		case 106:
			return Math.exp(arg);
		case 108:
			return Math.log(arg);
		}
		// Any code outside the fourteen cases above reaches here.
		throw new RuntimeException("BUG: bad rator");
	}
}
