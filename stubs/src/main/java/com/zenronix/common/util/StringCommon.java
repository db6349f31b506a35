package com.zenronix.common.util;

/**
 * Replacement of the maker's common library: string helpers of the pipe-separated messages.
 */
public class StringCommon {
	/**
	 * What a '|' inside a field value travels as, so that splitting a message on '|' keeps the
	 * value in one field.
	 */
	private static final String SPLIT_ESCAPE = "&#124;";

	public static boolean isNull(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static String trimNull(String s) {
		return s == null ? "" : s.trim();
	}

	/** Escapes the field separator inside a value that goes into a message. */
	public static String replaceSplitStr(String s) {
		return s == null ? null : s.replace("|", SPLIT_ESCAPE);
	}

	/** Reverses replaceSplitStr on every field of a split message, in place. */
	public static void OpTransform(String[] fields) {
		for (int i = 0; fields != null && i < fields.length; i++) {
			if (fields[i] != null) {
				fields[i] = fields[i].replace(SPLIT_ESCAPE, "|");
			}
		}
	}

	/** True for arithmetic such as "3*(2+1)": numbers, operators and parentheses, not a bare number. */
	public static boolean isFormula(String s) {
		if (isNull(s) || s.trim().matches("[-+]?\\d+(\\.\\d+)?")) {
			return false;
		}
		return s.matches("[\\d.\\s+\\-*/^()]+") && s.matches(".*\\d.*");
	}
}
