/*
 * Implements not_null, which checks that a script argument holds a non-null value whose toString
 * text is not empty.
 */
package com.zenronix.lbs.calc.util.aviator;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorBoolean;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 判断参数值非空的函数
 */
public class NotNullFun extends AbstractFunction{
	private static Logger logger = Logger.getLogger(NotNullFun.class);


	/**
	 * 函数的名称，解析过程内容时使用该函数的名称
	 */
	@Override
	public String getName() {
		return "not_null";
	}
	
	
	

	/**
	 * 参数值不为null且不为空串时返回true
	 */
	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject arg1){
		Object obj = FunctionUtils.getJavaObject(arg1, env);
		String val="";
		// A value whose toString is empty returns false, just as null does. Both log lines are
		// written at info level on every non-null call.
		if(obj!=null){
			val=obj.toString();
			logger.info("the val="+val);
			logger.info("the val.length="+val.length());
		}
		return AviatorBoolean.valueOf(obj!=null&&val.length()>0);
	}


}
