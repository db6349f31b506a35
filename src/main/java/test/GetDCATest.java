/*
 * Loops forever, building a CeilManager over a map holding one "[PROD_INST_ID]" entry, printing
 * its value for "[PROD_INST_NAME]", then sleeping ten seconds.
 */
package test;

import com.zenronix.lbs.calc.loadparam.CeilManager;

import java.util.HashMap;
import java.util.Map;

public class GetDCATest {

	public static void main(String[] args) throws Exception {
		while(true){
			Map<String, String> memoryObj=new HashMap<String, String>();
			memoryObj.put("[PROD_INST_ID]","12478904");
			CeilManager ceilManager=new CeilManager(memoryObj);
			String refCode="[PROD_INST_NAME]";
			System.out.println("get result from dca:"+ceilManager.getValue(refCode));
			Thread.sleep(10000);
		}
	}

}
