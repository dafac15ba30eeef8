/*
 * Reads the Cid param, used as the callback key, from either a received Response or an outgoing
 * SendData.
 */
package net.galvelix.utils;

import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;

public class CallBackUtilsSotp {

	/**
	 * Null params give an empty key.
	 */
	public static String getCallBackKey(Response res) {
		if (res.getParams() != null)
			return res.getParams().get("Cid");
		return "";
	}

	/**
	 * Same rule for outgoing data.
	 */
	public static String getCallBackKey(SendData data) {
		if (data.getParams() != null)
			return data.getParams().get("Cid");
		return "";
	}
}
