package com.zenronix.lbs.calc.entity;

import com.zenronix.common.util.LBSException;
import com.zenronix.lbs.calc.loadparam.CeilManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 
 * 外部数据准备类
 *
 * @Comments: DataPrepareEntity.java
 */
public class DataPrepareEntity implements Serializable,Cloneable{
	
	private static final long serialVersionUID = 5622359221850236016L;
	
	private static Logger logger = Logger.getLogger(DataPrepareEntity.class);

	private String msgId;//客户端消息流水ID
	
	private String serviceId;//服务ID
	
	private String busiSessionId;//业务会话ID
	
	private Map<String,String> memStruct;
	
	/**
	 * memStruct has no initializer, so this check always passes and every new instance starts with
	 * its own empty, mutable HashMap.
	 */
	public DataPrepareEntity(){
		if(memStruct==null)
			memStruct = new HashMap<String,String>();
	}

	
	
	public String getBusiSessionId() {
		return busiSessionId;
	}

	public void setBusiSessionId(String busiSessionId) {
		this.busiSessionId = busiSessionId;
	}

	/**
	 * 获取msgId
	 * 
	 * @return msgId
	 */
	public String getMsgId() {
	    return msgId;
	}
	/**
	 * 设置 msgId
	 * 
	 * @param msgId
	 *            msgId
	 */
	public void setMsgId(String msgId) {
	    this.msgId = msgId;
	}
	/**
	 * 获取serviceId
	 * 
	 * @return serviceId
	 */
	public String getServiceId() {
	    return serviceId;
	}
	/**
	 * 设置 serviceId
	 * 
	 * @param serviceId
	 *            serviceId
	 */
	public void setServiceId(String serviceId) {
	    this.serviceId = serviceId;
	}
	/**
	 * 获取memStruct
	 * 
	 * @return memStruct
	 */
	public Map<String,String> getMemStruct() {
	    return memStruct;
	}
	/**
	 * 设置 memStruct
	 * 
	 * @param memStruct
	 *            memStruct
	 */
	public void setMemStruct(Map<String,String> memStruct) {
	    // The map is stored as given, not copied; a null here makes addParam, getParam and clone
	    // throw NullPointerException.
	    this.memStruct = memStruct;
	}
	
	/**
	 * 添加新数据参数
	 * 
	 * @param refCode
	 * @param refValue
	 */
	public void addParam(String refCode,String refValue){
		memStruct.put(refCode, refValue);
	}
	
	/**
	 * 获取数据参数
	 * 
	 * @param refCode
	 * @return
	 */
	public String getParam(String refCode){
		return memStruct.get(refCode);
	}
	
	/**
	 * 根据规则中的:[表达式]替换成内部参数
	 * @param desc
	 * @param express
	 * @return
	 */
	public String replaceParam(String desc, String express){
		// Each distinct bracketed token such as "[Q1]" is looked up once, and every literal
		// occurrence of it in express is replaced; a lookup that throws LBSException fails the whole
		// replacement.
		logger.info("before replace "+desc+":"+express);
		
		Set<String> refObjectList=new HashSet<String>();
		Matcher m;
		m =  refObjPattern.matcher(express);
		while(m.find()){
			// Group 1 keeps the brackets, so the key handed to CeilManager is "[Q1]", not "Q1".
			refObjectList.add(m.group(1));
		}
		CeilManager c = new CeilManager(memStruct);
    	for(String refCode : refObjectList){
    		try {
				express=express.replace(refCode, c.getValue(refCode));
			} catch (LBSException e) {
				throw new RuntimeException(e);
			}
    	}
    	logger.info("after replace "+desc+":"+express);
		return express;
	}
	
	/**
	 * Matches a '[' followed by one or more non-']' characters and a ']'; nested brackets are not
	 * matched as one token.
	 */
	private static  Pattern refObjPattern = Pattern.compile("(\\[[^\\]]+\\])");
	public static void main(String[] args) {
		String str = " select * from a where prod in(:[Q1]) or user_id in ( :[Q2] )";
		Pattern refObjPattern = Pattern.compile("in\\s*\\(\\s*:(\\[[^\\]]+\\])\\s*\\)");		
		Matcher m ;
		m =  refObjPattern.matcher(str);
		while(m.find()){  
			System.out.println(11);
			System.out.println(m.group(1));
		}
		
	}
	
	@Override
	public DataPrepareEntity clone(){
		DataPrepareEntity dataPrepare = null;
		try{
			// This class implements Cloneable, so this cast cannot fail on that account and the
			// null return below is not reached by this path.
			dataPrepare = (DataPrepareEntity)super.clone();
			
			//重写复制后引用数据
			Map<String,String> memStruct = new HashMap<String,String>();
			memStruct.putAll(dataPrepare.getMemStruct());
			dataPrepare.setMemStruct(memStruct);
		}catch(CloneNotSupportedException e){
			e.printStackTrace();
		}
		
		
		return dataPrepare;
	}
}
