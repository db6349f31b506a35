package com.zenronix.common.util;

/**
 * Replacement of the maker's common library: the project only constructs it (SettleCondition), so
 * it holds nothing.
 */
public class ExpressUtil {
}
