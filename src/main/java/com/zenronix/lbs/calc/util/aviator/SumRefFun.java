/*
 * Implements sum_ref, which resolves each comma-separated code through a reference object and
 * returns the sum of the resolved numbers as text. The definition is taken from LoadRefObject's
 * map under the bracketed code. Its key attribute names the parameter for each per-code
 * CeilManager lookup. Every looked-up value must parse as a double, otherwise
 * NumberFormatException leaves call.
 */
package com.zenronix.lbs.calc.util.aviator;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorString;
import com.zenronix.common.util.LBSException;
import com.zenronix.common.util.StringCommon;
import com.zenronix.lbs.calc.entity.RefObjectEntity;
import com.zenronix.lbs.calc.loadparam.CeilManager;
import com.zenronix.lbs.calc.loadparam.LoadRefObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 对一组值在参考对象中对应取值求和的函数
 */
public class SumRefFun extends AbstractFunction{
	private static Logger logger = Logger.getLogger(SumRefFun.class);

	/**
	 * 函数的名称，解析过程内容时使用该函数的名称
	 */
	@Override
	public String getName() {
		return "sum_ref";
	}
	

	/**
	 * 传入逗号分隔的值和参考对象编码，返回各值对应参考对象取值之和
	 */
	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2){ 
		//获取参数所代表的字符串
		String sources = FunctionUtils.getStringValue(arg1, env);
		// Blank input returns an empty string before the reference object is checked.
		if(StringCommon.isNull(sources)){
			return new AviatorString("");
		}
		String refObjcode=FunctionUtils.getStringValue(arg2, env);
		//获取代表表ID的字符串
		RefObjectEntity obj=LoadRefObject.getRefObjectEntityMap().get("["+refObjcode+"]"); 
		if(obj==null){
			logger.error("can't find  refobject define ["+refObjcode+"]");
			throw new RuntimeException("can't find  refobject define ["+refObjcode+"]");
		}
		//获取代表表ID的字符串拼上定义的Key属性
		String refObjectKey=obj.getReferenceObjectKey();
		
		String[] arrays = sources.split(",");
		// The sum starts at zero, so if every piece is skipped the result is 0.0 rather than
		// empty.
		double resultDouble = 0d;
		for(String source : arrays)
		{
			if(StringCommon.isNull(source)){  
				continue;
			}
			Map<String,String> para =new HashMap<String,String>();
			String result = "";
			para.put(refObjectKey, source);
			CeilManager ceil = new CeilManager(para);
			try {
				result=ceil.getValue("["+refObjcode+"]");
			} catch (LBSException e) {
				throw new RuntimeException(e);
			}
			
			//累加取值
			resultDouble += Double.parseDouble(result);
		}
		// Lookups returning 1.5 and 2 add up to 3.5, returned as the text 3.5.
		return new AviatorString(resultDouble+"");
	}
}
