package com.zenronix.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Replacement of the maker's common library: the current time as text.
 */
public class DateUtil {
	/** e.g. 20261218093000 */
	public static String sysDateYYYYMMDDHHMMSS() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/** 17 characters with milliseconds, e.g. 20261218093000123: sorts like the time it stands for. */
	public static String sysDateyyyyMMddhhmmssSSS() {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}
}
