/*
 * Implements format_date, which parses a date string with one SimpleDateFormat pattern and prints
 * the result with another. Both formatters are created anew on every call, so no formatter state
 * is shared between script evaluations.
 */
package com.zenronix.lbs.calc.util.aviator;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorString;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 日期字符串格式转换的函数
 */
public class FormatDateFun extends AbstractFunction{
	private static Logger logger = Logger.getLogger(FormatDateFun.class);


	/**
	 * 函数的名称，解析过程内容时使用该函数的名称
	 */
	@Override
	public String getName() {
		return "format_date";
	}
	
	
	

	/**
	 * 传入日期字符串、该日期串对应的格式化字符、目标格式化字符，返回按目标格式格式化后的日期字符串
	 */
	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2, AviatorObject arg3){
		String target=FunctionUtils.getStringValue(arg1, env);
		String sourceDateStr=FunctionUtils.getStringValue(arg2, env);
		String destDateStr=FunctionUtils.getStringValue(arg3, env);
		
		SimpleDateFormat simp_sourceFormat = new SimpleDateFormat(sourceDateStr);
		SimpleDateFormat simp_destFormat = new SimpleDateFormat(destDateStr);
		String destStr=null;
		try {
			// parse reads from the start of the text; for example, 0930 with source pattern HHmm
			// and target pattern HH:mm yields 09:30. Text that cannot be parsed is logged and
			// rethrown unchecked, which aborts the script evaluation.
			destStr=simp_destFormat.format(simp_sourceFormat.parse(target));
		} catch (ParseException e) {
			logger.error("FormatDate exception ",e);
			throw new RuntimeException(e);
		}
		return new AviatorString(destStr);
	}
}
