/*
 * Checks Parser.calc on operator precedence and associativity, unary minus, the multi-branch if,
 * the named functions, and errors on text that cannot be computed. It also checks that isNeedCalc
 * accepts only formulas, not plain numbers or words.
 */
package com.zenronix.lbs.calc.util.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParserTest {
	/**
	 * Tolerance for comparing the double results.
	 */
	private static final double D = 1e-9;

	@Test
	public void precedenceFromComparisonUpToRightAssociativePower() throws Exception {
		assertEquals(14, Parser.calc("2+3*4"), D);
		assertEquals(20, Parser.calc("(2+3)*4"), D);
		assertEquals(3, Parser.calc("10-4-3"), D);
		// Power is right-associative: 2^(3^2) = 2^9 = 512, not 8^2 = 64.
		assertEquals(512, Parser.calc("2^3^2"), D);
		// Comparison binds loosest and yields 1 or 0: 1+6 = 7 and 7 >= 7 gives 1.
		assertEquals(1, Parser.calc("1+2*3 >= 7"), D);
		// <> means not equal, so 6 <> 6 gives 0.
		assertEquals(0, Parser.calc("2*3 <> 6"), D);
	}

	@Test
	public void unaryMinusBindsLooserThanPower() throws Exception {
		// Read as -(2^2) = -4, not (-2)^2.
		assertEquals(-4, Parser.calc("-2^2"), D);
		assertEquals(-6, Parser.calc("2*-3"), D);
		// The exponent can be negated: 2^(-2) = 0.25.
		assertEquals(0.25, Parser.calc("2^-2"), D);
		assertEquals(3, Parser.calc("--3"), D);
	}

	@Test
	public void ifTakesTheFirstTrueTestElseTheLastEntry() throws Exception {
		// Arguments pair a test with a value, and an odd last entry is the default: 1>2 fails, 2=2
		// holds, giving 5.
		assertEquals(5, Parser.calc("if(1>2, 4, 2=2, 5, 9)"), D);
		assertEquals(9, Parser.calc("if(0, 4, 0, 5, 9)"), D);
		// With no true test and no default the result is 0.
		assertEquals(0, Parser.calc("if(0, 4)"), D);
	}

	@Test
	public void functionsApplyToTheirArgument() throws Exception {
		assertEquals(2.5, Parser.calc("abs(-2.5)"), D);
		assertEquals(Math.acos(0.5), Parser.calc("acos(0.5)"), D);
		assertEquals(Math.asin(0.5), Parser.calc("asin(0.5)"), D);
		assertEquals(Math.atan(0.5), Parser.calc("atan(0.5)"), D);
		assertEquals(2, Parser.calc("ceil(1.2)"), D);
		assertEquals(Math.cos(0.5), Parser.calc("cos(0.5)"), D);
		assertEquals(Math.exp(0.5), Parser.calc("exp(0.5)"), D);
		assertEquals(1, Parser.calc("floor(1.8)"), D);
		assertEquals(Math.log(0.5), Parser.calc("log(0.5)"), D);
		assertEquals(-2, Parser.calc("neg(2)"), D);
		assertEquals(2, Parser.calc("round(1.6)"), D);
		assertEquals(Math.sin(0.5), Parser.calc("sin(0.5)"), D);
		// Function names are accepted in upper case too.
		assertEquals(3, Parser.calc("SQRT(9)"), D);
		assertEquals(Math.tan(0.5), Parser.calc("tan(0.5)"), D);
	}

	@Test
	public void onlyFormulasNeedCalculation() {
		// Signed numbers with spaces, plain words and empty text need no calculation; only
		// operators or functions do.
		assertFalse(Parser.isNeedCalc("12.5"));
		assertFalse(Parser.isNeedCalc(" -3 "));
		assertFalse(Parser.isNeedCalc("R01"));
		assertFalse(Parser.isNeedCalc(""));
		assertTrue(Parser.isNeedCalc("3*0.6"));
		assertTrue(Parser.isNeedCalc("abs(-1)"));
	}

	@Test
	public void uncomputableTextThrows() {
		// R01 needs no calculation, yet calc on it throws.
		assertThrows(Exception.class, () -> Parser.calc("R01"));
		assertThrows(Exception.class, () -> Parser.calc("1+"));
		assertThrows(Exception.class, () -> Parser.calc("(1+2"));
		assertThrows(Exception.class, () -> Parser.calc(" "));
	}
}
