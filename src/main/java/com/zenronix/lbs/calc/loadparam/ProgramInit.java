/*
 * Reads lbs_calc.properties once into the static PROGRAM_CONFIG map. init fails with LBSException
 * when that read did not succeed.
 */
package com.zenronix.lbs.calc.loadparam;

import com.zenronix.common.util.LBSException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ProgramInit {

	private static Logger logger = Logger.getLogger(ProgramInit.class);
	/**
	 * 配置文件名称
	 */
	private static final String CONFIG_FILE_NAME = "../conf/lbs_calc.properties";
	private static boolean hasInit = false;
	/**
	 * Replaced by the loaded Properties object on success; stays an empty HashMap otherwise.
	 */
	public static Map<String, String> PROGRAM_CONFIG = new HashMap<String, String>();
	
	/**
	 * Throws when the file could not be read, so the start does not go on with an empty config.
	 */
	public synchronized static void init() throws LBSException {
		logger.info("START INIT PROGRAM .........");			
		LoadProgramProperty();
		if(!hasInit)throw new LBSException("cannot load " + CONFIG_FILE_NAME);
		logger.info("END INIT PROGRAM .........");
		hasInit=true;
	}
	
	/**
	 * 加载属性配置文件
	 */
	@SuppressWarnings("unchecked")
	public synchronized static void LoadProgramProperty(){
		if(hasInit)return;
		Properties properties = new Properties();
		try {
			// The path is relative, so it resolves against the process working directory.
			try (InputStream inputStream = new FileInputStream(CONFIG_FILE_NAME)) {
				properties.load(inputStream);
			}
			PROGRAM_CONFIG = (Map)properties;
			hasInit=true;
		} catch (FileNotFoundException e) {
			// Both catch branches leave hasInit false, which init turns into an exception.
			logger.error("No such file " + CONFIG_FILE_NAME);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

}
