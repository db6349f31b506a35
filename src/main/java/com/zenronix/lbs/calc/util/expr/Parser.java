package com.zenronix.lbs.calc.util.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Recursive-descent parser for billing formulas. From lowest to highest precedence: comparisons
 * (= == != <> > >= < <=, giving 1 or 0), + and -, * and /, unary minus, ^ (right-associative),
 * then numbers, parentheses, if(...) and the one-argument functions.
 */
public class Parser {
	/** A plain decimal number, optionally negative, with surrounding blanks. */
	private static final Pattern PLAIN_NUMBER = Pattern.compile("\\s*-?(\\d+(\\.\\d*)?|\\.\\d+)\\s*");

	/** Function names, indexed by their UnaryExpr rator code minus 100. */
	private static final String[] FUNCTIONS = { "abs", "acos", "asin", "atan", "ceil", "cos", "exp",
			"floor", "log", "neg", "round", "sin", "sqrt", "tan" };

	private String text;
	private int pos;

	/**
	 * Parses and evaluates the text. Throws when the text is null, blank or cannot be parsed
	 * completely.
	 */
	public static double calc(String text) throws Exception {
		return parse(text).value();
	}

	/**
	 * Tells whether the text is a formula that calc can evaluate, as opposed to a plain number
	 * or text that cannot be calculated.
	 */
	public static boolean isNeedCalc(String text) {
		if (text == null || text.trim().length() == 0 || PLAIN_NUMBER.matcher(text).matches()) {
			return false;
		}
		try {
			parse(text);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Parses the whole text into an expression tree. */
	static Expr parse(String text) throws Exception {
		if (text == null) {
			throw new Exception("empty formula: null");
		}
		Parser p = new Parser();
		p.text = text;
		p.pos = 0;
		if (!p.more()) {
			throw new Exception("empty formula: [" + text + "]");
		}
		Expr e = p.comparison();
		if (p.more()) {
			throw p.error("unexpected character");
		}
		return e;
	}

	/** Skips blanks and tells whether any character is left. */
	private boolean more() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
		return pos < text.length();
	}

	/** Consumes the token s if it comes next. */
	private boolean eat(String s) {
		if (more() && text.startsWith(s, pos)) {
			pos += s.length();
			return true;
		}
		return false;
	}

	private Exception error(String msg) {
		return new Exception(msg + " at position " + pos + " in formula [" + text + "]");
	}

	private Expr comparison() throws Exception {
		Expr e = additive();
		for (;;) {
			// Two-character operators are tried before their one-character prefixes.
			int rator;
			if (eat("==") || eat("=")) {
				rator = BinaryExpr.EQ;
			} else if (eat("!=") || eat("<>")) {
				rator = BinaryExpr.NE;
			} else if (eat(">=")) {
				rator = BinaryExpr.GE;
			} else if (eat("<=")) {
				rator = BinaryExpr.LE;
			} else if (eat(">")) {
				rator = BinaryExpr.GT;
			} else if (eat("<")) {
				rator = BinaryExpr.LT;
			} else {
				return e;
			}
			e = new BinaryExpr(rator, e, additive());
		}
	}

	private Expr additive() throws Exception {
		Expr e = term();
		for (;;) {
			if (eat("+")) {
				e = new BinaryExpr(BinaryExpr.ADD, e, term());
			} else if (eat("-")) {
				e = new BinaryExpr(BinaryExpr.SUB, e, term());
			} else {
				return e;
			}
		}
	}

	private Expr term() throws Exception {
		Expr e = unary();
		for (;;) {
			if (eat("*")) {
				e = new BinaryExpr(BinaryExpr.MUL, e, unary());
			} else if (eat("/")) {
				e = new BinaryExpr(BinaryExpr.DIV, e, unary());
			} else {
				return e;
			}
		}
	}

	/** Unary minus binds looser than ^, so -2^2 is -(2^2). */
	private Expr unary() throws Exception {
		if (eat("-")) {
			return new UnaryExpr(109, unary());
		}
		return power();
	}

	/** The exponent may itself carry a unary minus and is parsed recursively (right-associative). */
	private Expr power() throws Exception {
		Expr e = primary();
		if (eat("^")) {
			return new BinaryExpr(BinaryExpr.POW, e, unary());
		}
		return e;
	}

	private Expr primary() throws Exception {
		if (!more()) {
			throw error("unexpected end");
		}
		char c = text.charAt(pos);
		if (c == '(') {
			pos++;
			Expr e = comparison();
			if (!eat(")")) {
				throw error("missing )");
			}
			return e;
		}
		if (Character.isDigit(c) || c == '.') {
			return number();
		}
		if (Character.isLetter(c)) {
			int start = pos;
			while (pos < text.length() && Character.isLetter(text.charAt(pos))) {
				pos++;
			}
			String name = text.substring(start, pos).toLowerCase();
			if (!eat("(")) {
				throw error("missing ( after " + name);
			}
			List<Expr> args = new ArrayList<Expr>();
			do {
				args.add(comparison());
			} while (eat(","));
			if (!eat(")")) {
				throw error("missing )");
			}
			if ("if".equals(name)) {
				return new IFExpr(args.toArray(new Expr[args.size()]));
			}
			for (int i = 0; i < FUNCTIONS.length; i++) {
				if (name.equals(FUNCTIONS[i])) {
					if (args.size() != 1) {
						throw error(name + " takes one argument");
					}
					return new UnaryExpr(100 + i, args.get(0));
				}
			}
			throw error("unknown function " + name);
		}
		throw error("unexpected character");
	}

	/** Reads digits with an optional fraction, such as 12, 0.5, .5 or 12. */
	private Expr number() throws Exception {
		int start = pos;
		while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
			pos++;
		}
		if (pos < text.length() && text.charAt(pos) == '.') {
			pos++;
			while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
				pos++;
			}
		}
		String s = text.substring(start, pos);
		if (".".equals(s)) {
			throw error("bad number");
		}
		return new LiteralExpr(Double.parseDouble(s));
	}
}
