/*
 * Implements max_ref, which maps each comma-separated code through a reference object and returns
 * the largest mapped number as text. The reference object definition comes from LoadRefObject's
 * map under the bracketed code. Its key attribute names the parameter that each code is passed as,
 * and CeilManager then performs one lookup per code. Every mapped value must parse as a double.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 取一组值在参考对象中对应取值的最大值的函数
 */
public class MaxRefFun extends AbstractFunction{
	private static Logger logger = Logger.getLogger(MaxRefFun.class);


	/**
	 * 函数的名称，解析过程内容时使用该函数的名称
	 */
	@Override
	public String getName() {
		return "max_ref";
	}
	

	/**
	 * 传入逗号分隔的值和参考对象编码，返回各值对应参考对象取值中的最大值
	 */
	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2){
		//获取参数所代表的字符串
		String sources = FunctionUtils.getStringValue(arg1, env);
		// A blank input returns an empty string before the reference object is looked up at all.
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
		
		// Pieces that StringCommon.isNull accepts are skipped, and split already drops trailing
		// empty pieces, so 3,5, performs two lookups.
		String[] arrays = sources.split(",");
		List<Double> list = new ArrayList<Double>();
		for(String source : arrays)
		{
			if(StringCommon.isNull(source)){  //为空跳过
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
			
			// A looked-up value that is not numeric text makes parseDouble throw
			// NumberFormatException out of call.
			list.add(Double.parseDouble(result));
		}
		// Double.toString formats the maximum, so lookups returning 1.5 and 2 give the text 2.0.
		return new AviatorString(Collections.max(list).toString());
	}
}
