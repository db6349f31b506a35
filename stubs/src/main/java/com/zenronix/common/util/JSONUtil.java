package com.zenronix.common.util;

import java.util.Map;

import net.sf.json.JSONObject;

/**
 * Replacement of the maker's common library: JSON text to a map.
 */
public class JSONUtil {
	@SuppressWarnings("rawtypes")
	public static Map parseJSON2Map(String json) {
		return JSONObject.fromObject(json);
	}
}
