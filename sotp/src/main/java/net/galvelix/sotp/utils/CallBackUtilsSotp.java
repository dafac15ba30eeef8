/*
 * Reads the call id used as a callback key, from a response's "Cid" or from outgoing data's CID
 * parameter.
 */
package net.galvelix.sotp.utils;

import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;

public class CallBackUtilsSotp {
	public static String getCallBackKey(Response res){
		return res.getParam("Cid");
	}
	public static String getCallBackKey(SendData data){
		
		// No parameter map yields "" rather than null.
		if(data.getParams()!=null){
			return data.getParams().get(SOTPConstants.CID);
		}else{
			return "";
		}
	}
}
