package com.zenronix.lbs.calc.util.expr;

/**
 * Applies one binary operator, selected by the rator code, to the values of its two operands.
 * Comparisons give 1 when they hold and 0 otherwise.
 */
class BinaryExpr extends Expr {
	static final int ADD = 0;
	static final int SUB = 1;
	static final int MUL = 2;
	static final int DIV = 3;
	static final int POW = 4;
	static final int EQ = 5;
	static final int NE = 6;
	static final int GT = 7;
	static final int GE = 8;
	static final int LT = 9;
	static final int LE = 10;

	int rator;
	Expr rand0, rand1;

	BinaryExpr(int rator, Expr rand0, Expr rand1) {
		this.rator = rator;
		this.rand0 = rand0;
		this.rand1 = rand1;
	}

	public double value() {
		// Both operands are always evaluated, left first.
		double a = rand0.value();
		double b = rand1.value();

		switch (rator) {
		case ADD:
			return a + b;
		case SUB:
			return a - b;
		case MUL:
			return a * b;
		case DIV:
			return a / b;
		case POW:
			return Math.pow(a, b);
		case EQ:
			return a == b ? 1 : 0;
		case NE:
			return a != b ? 1 : 0;
		case GT:
			return a > b ? 1 : 0;
		case GE:
			return a >= b ? 1 : 0;
		case LT:
			return a < b ? 1 : 0;
		case LE:
			return a <= b ? 1 : 0;
		}
		throw new RuntimeException("BUG: bad rator");
	}
}
