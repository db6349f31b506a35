/*
 * Error code strings for each processing stage, held in static fields that are not final.
 */
package com.zenronix.lbs.calc.util;

public class ErrorCodeConst {
	public static String ERROR_FMT = "FMT_001";
	public static String ERROR_ENHANCE = "ENHANCE_001";
	public static String ERROR_EVENT_ADP = "EVENT_ADP_001";
	public static String ERROR_OFFER_ADP = "OFFER_ADP_001";
	public static String ERROR_PRICING_ADP = "PRICING_ADP_001";
}
