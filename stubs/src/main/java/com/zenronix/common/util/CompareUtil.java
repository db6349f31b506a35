package com.zenronix.common.util;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * Replacement of the maker's common library: the comparison of a rule's left and right values.
 */
public class CompareUtil {
	/**
	 * Operators = == != <> > >= < <= IN and NOT IN, in any case. Two numbers compare by value
	 * ("3" equals "3.0"), anything else as text. IN takes a comma-separated right side.
	 */
	public static boolean compare(String left, String op, String right) {
		String l = StringCommon.trimNull(left);
		String r = StringCommon.trimNull(right);
		String o = StringCommon.trimNull(op).toUpperCase().replaceAll("\\s+", " ");
		if ("IN".equals(o) || "NOT IN".equals(o)) {
			boolean in = false;
			for (String item : r.split(",")) {
				in = in || compareValues(l, item.trim()) == 0;
			}
			return "IN".equals(o) == in;
		}
		int c = compareValues(l, r);
		if ("=".equals(o) || "==".equals(o)) {
			return c == 0;
		} else if ("!=".equals(o) || "<>".equals(o)) {
			return c != 0;
		} else if (">".equals(o)) {
			return c > 0;
		} else if (">=".equals(o)) {
			return c >= 0;
		} else if ("<".equals(o)) {
			return c < 0;
		} else if ("<=".equals(o)) {
			return c <= 0;
		}
		throw new IllegalArgumentException("unknown operator " + op + " in " + Arrays.asList(left, right));
	}

	private static int compareValues(String l, String r) {
		try {
			return new BigDecimal(l).compareTo(new BigDecimal(r));
		} catch (NumberFormatException e) {
			return l.compareTo(r);
		}
	}
}
