/*
 * Builds a uniform log prefix; ("m1","S","B","FMT","ok") gives
 * "msgId[m1],serviceId[S],busiSessionId[B],dealStep[FMT] ok".
 */
package com.zenronix.lbs.calc.util;

/**
 * 获取log的格式串
 */
public class LogUtil {
	public static String format(String msgId,String serviceId,String busiSessionId,String step,String str){
		return "msgId[" +msgId
			+ "]," +"serviceId["+serviceId+"],busiSessionId["+busiSessionId+"],dealStep["+step+"] "+str;
	}
}
