/*
 * Builds SendData messages for opening sessions and calling APIs. Each sets a head type and nack
 * mode and gets a fresh CallId value in CID, the parameter CallBackUtilsSotp reads back as the
 * callback key. All but the no-response variant also take a sequence number from Seq.get().
 */
package net.galvelix.sotp.utils;

import com.entboost.Log4jLog;

import java.security.interfaces.RSAPublicKey;

import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.sotp.entity.SendData;
import net.galvelix.sotp.entity.Seq;

public class SendDataUtils {
	private static String TAG = SendDataUtils.class.getSimpleName();
	private static String LONG_TAG = SendDataUtils.class.getName();

	/**
	 * The public key text from RSAEncrypt.getKeyString goes in as ssl bytes in the platform
	 * charset; if that fails, the error is logged and the message is returned without a key.
	 */
	public static SendData openEncryptSession(String pop, RSAPublicKey pubKey) {
		SendData data = new SendData();
		data.setHeadType(SOTPConstants.OPEN);
		data.setNack(SOTPConstants.NACK_RESPONSE);
		data.setSeq(Seq.get());
		data.putParam(SOTPConstants.APP, pop);
		data.putParam(SOTPConstants.CID, String.valueOf(CallId.generate()));
		try {
			byte[] pubKeyByte = RSAEncrypt.getKeyString(pubKey).getBytes();
			data.setSsl(pubKeyByte);
		} catch (Exception e) {
			Log4jLog.e(LONG_TAG, "获取公钥出现问题" + e.getMessage());
		}
		return data;
	}
	public static SendData openSession(String pop) {
		SendData data = new SendData();
		data.setHeadType(SOTPConstants.OPEN);
		data.setNack(SOTPConstants.NACK_RESPONSE);
		data.setSeq(Seq.get());
		data.putParam(SOTPConstants.APP, pop);
		data.putParam(SOTPConstants.CID, String.valueOf(CallId.generate()));
		return data;
	}

	/**
	 * A CALL message carrying the sign id and function name as SIGN and API.
	 */
	public static SendData getDefaultSendData(String sign_id,
			String function_name) {
		SendData data = new SendData();
		data.setHeadType(SOTPConstants.CALL);
		data.setNack(SOTPConstants.NACK_RESPONSE);
		data.setSeq(Seq.get());
		data.putParam(SOTPConstants.CID, String.valueOf(CallId.generate()));
		data.putParam(SOTPConstants.SIGN, sign_id);
		data.putParam(SOTPConstants.API, function_name);
		return data;
	}

	/**
	 * Unlike getDefaultSendData, marks the call NACK_UNRESPONSE and sets no sequence number.
	 */
	public static SendData getDefaultSendDataNackUnresponse(String sign_id,
			String function_name) {
		SendData data = new SendData();
		data.setHeadType(SOTPConstants.CALL);
		data.setNack(SOTPConstants.NACK_UNRESPONSE);
		data.putParam(SOTPConstants.CID, String.valueOf(CallId.generate()));
		data.putParam(SOTPConstants.SIGN, sign_id);
		data.putParam(SOTPConstants.API, function_name);
		return data;
	}
}
