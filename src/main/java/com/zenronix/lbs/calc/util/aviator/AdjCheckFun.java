/*
 * Implements the adj_check script function, which validates one adjustment record read directly
 * from the Aviator env instead of from call arguments. call reads each field through getval, so a
 * missing key behaves like an empty string, then runs five independent checks and appends each
 * failure message to one string. The joined message is written back into env under errormsg before
 * returning, so a script can read errormsg after calling adj_check. The boolean result is true
 * only when no check added text.
 */
package com.zenronix.lbs.calc.util.aviator;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorBoolean;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 校验调账数据项的函数，错误信息保存到env的errormsg中
 */
public class AdjCheckFun extends AbstractFunction{
	private static Logger logger = Logger.getLogger(AdjCheckFun.class);


	/**
	 * 函数的名称，解析过程内容时使用该函数的名称
	 */
	@Override
	public String getName() {
		return "adj_check";
	}
	
	
	

	/**
	 * 校验env中的调账数据项，全部通过返回true，否则返回false
	 */
	@Override
	public AviatorObject call(Map<String, Object> env){
		// Every failing check concatenates its message here, so several failures produce one
		// joined string; an empty string at the end is the only pass condition.
		String errinfo="";  //校验错误返回信息
		String agentCode="";
		Object agentObj = env.get("ADJ_AGENT_CODE");
		if(agentObj!=null)
			agentCode=agentObj.toString();
		String channelNbr=this.getval(env,"ADJ_CHANNEL_NBR");
		// Plain assignment works here because this is the first check and the string is still
		// empty.
		if("".equals(agentCode)&&"".equals(channelNbr))
			errinfo="代理商编码和网店编码不能同时为空！";
		//1 发展区局不对
		String fzBureauName=this.getval(env,"ADJ_FZBUREAU_NAME");
		String belongBureauEnhance1=this.getval(env,"ADJ_BELONG_BUREAU_ENHANCE1");
		String belongBureauEnhance2=this.getval(env,"ADJ_BELONG_BUREAU_ENHANCE2");
		// A field passes if it equals either enhance value. When both enhance keys are absent they
		// read as empty, so only an empty field passes. Example: field A with enhance values B and
		// A passes.
		if(!fzBureauName.equals(belongBureauEnhance1)&&!fzBureauName.equals(belongBureauEnhance2))
		{
			errinfo+="发展区局不在代理商或者网点编码所在数据范围内！";
		}			
			
		//2 渠道大类不对
		String chnlDesc=this.getval(env,"ADJ_CHNL_DESC");
		String adjChnlDescEnhance1=this.getval(env,"ADJ_ADJ_CHNL_DESC_ENHANCE1");
		String adjChnlDescEnhance2=this.getval(env,"ADJ_ADJ_CHNL_DESC_ENHANCE2");
		if(!chnlDesc.equals(adjChnlDescEnhance1)&&!chnlDesc.equals(adjChnlDescEnhance2))
		{
			errinfo+="渠道大类不在代理商或者网点编码所在数据范围内！";
		}
		//3 渠道小类不对
		String subChnlDesc=this.getval(env,"ADJ_SUB_CHNL_DESC");
		String adjSubChnlDescEnhance1=this.getval(env,"ADJ_ADJ_SUB_CHNL_DESC_ENHANCE1");
		String adjSubChnlDescEnhance2=this.getval(env,"ADJ_ADJ_SUB_CHNL_DESC_ENHANCE2");
		String bureauName=this.getval(env,"ADJ_BUREAU_NAME");
		String subBureauName=this.getval(env,"ADJ_SUB_BUREAU_NAME");
		if(!subChnlDesc.equals(adjSubChnlDescEnhance1)&&!subChnlDesc.equals(adjSubChnlDescEnhance2))
		{
			errinfo+="渠道小类不在代理商或者网点编码所在数据范围内！";
		}
		//4 佣金类型是政企楼宇酬金或渠道小类是营维合一的，设备区局和设备分局必填，否则必须为空
		String subAcctItemClass=this.getval(env,"ADJ_SUB_ACCT_ITEM_CLASS");
		logger.info("the 佣金类型 ADJSUBACCTITEMCLASS="+subAcctItemClass);
		logger.info("the 渠道小类 ADJSUBCHNLDESC="+subChnlDesc);
		// Either condition alone selects the required branch. Otherwise both equipment fields must
		// be empty, and filling in just one of them already fails.
		if("政企楼宇酬金".equals(subAcctItemClass)||"营维合一".equals(subChnlDesc))
		{
			if(bureauName==null||"".equals(bureauName)||subBureauName==null||"".equals(subBureauName))
			{
				errinfo+="佣金类型为政企楼宇酬金和渠道小类为营维合一的设备区局和设备分局为必填项目！";
			}
		}
		else
		{
			if((bureauName!=null&&!"".equals(bureauName))||(subBureauName!=null&&!"".equals(subBureauName)))
			{
				errinfo+="佣金类型非政企楼宇酬金和渠道小类非营维合一的设备区局和设备分局必须为空！";
			}
		}
		//5 客户类型 
		String feeDtlName=this.getval(env,"ADJ_FEE_DTL_NAME");
		if(!"政企客户".equals(feeDtlName)&&!"公众客户".equals(feeDtlName))
		{
			errinfo+="客户类型必须为政企客户或者公众客户！";
			
		}
		logger.info("the errormsg="+errinfo);
		env.put("errormsg", errinfo); //保存错误返回信息
		
		if(!"".equals(errinfo))
			return AviatorBoolean.valueOf(false);
		else
			return AviatorBoolean.valueOf(true);
	}

	/**
	 * 取出参数值，参数不存在时返回空串
	 */
	public String  getval(Map<String, Object> env,String paramFlag)
	{
		String paramval="";
		
		// Any non-null value is compared as its toString text.
		Object obj=env.get(paramFlag);
		if(obj!=null)
			paramval=obj.toString();
		return paramval;
	}
}
