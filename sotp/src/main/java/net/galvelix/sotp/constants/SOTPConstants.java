/*
 * Wire vocabulary of the SOTP/2.0 text protocol. Each keyword and header name exists as a byte
 * array, which SendData, PvParam and AtFile concatenate when building packets. It also exists as a
 * String, used to compare values read back into a Response. Both forms must carry the same text,
 * or a sent name would not match its parsed form.
 */
package net.galvelix.sotp.constants;

public class SOTPConstants {
	// ENTER
	public static final byte[] ENTER = new byte[] { 10 };
	// COLON:
	public static final byte[] COLON = new byte[] { 58, 32 };
	// SEMI_COLON=;
	public static final byte[] SEMI_COLON = new byte[] { 59 };
	// SPACE
	public static final byte[] SPACE = new byte[] { 32 };
	// SOTP_HEAD
	public static final byte[] SOTP_HEAD = "SOTP/2.0".getBytes();
	// ACK
	public static final byte[] ACK = "ACK".getBytes();
	// OPEN
	public static final byte[] OPEN = "OPEN".getBytes();
	// CALL
	public static final byte[] CALL = "CALL".getBytes();
	// CLOSE
	public static final byte[] CLOSE = "CLOSE".getBytes();
	// ACTIVE
	public static final byte[] ACTIVE = "ACTIVE".getBytes();
	// SEQ
	public static final byte[] SEQ = "Seq".getBytes();
	// NACK
	public static final byte[] NACK = "NAck".getBytes();
	// CID
	public static final byte[] CID = "Cid".getBytes();
	// SID
	public static final byte[] SID = "Sid".getBytes();
	// APP
	public static final byte[] APP = "App".getBytes();
	// UA
	public static final byte[] UA = "Ua".getBytes();
	// SIGN
	public static final byte[] SIGN = "Sign".getBytes();
	// API
	public static final byte[] API = "Api".getBytes();
	// PV
	public static final byte[] PV = "Pv".getBytes();
	// AT
	public static final byte[] AT = "At".getBytes();
	// SSL
	public static final byte[] SSL = "Ssl".getBytes();
	// SD
	public static final byte[] SD = "Sd".getBytes();
	// PWD
	public static final byte[] PWD = "pwd".getBytes();
	// ENC
	public static final byte[] ENC = "enc".getBytes();
	// Head
	public static final String SOTP_HEAD_STR = "SOTP/2.0";
	// ACK
	public static final String ACK_STR = "ACK";
	// OPEN
	public static final String OPEN_STR = "OPEN";
	// CALL
	public static final String CALL_STR = "CALL";
	// CLOSE
	public static final String CLOSE_STR = "CLOSE";
	// ACTIVE
	public static final String ACTIVE_STR = "ACTIVE";
	/**
	 * Header names as Strings: a value stored with Response.putParam(SEQ, ...) is found by
	 * getParam(SEQ_STR), since putParam turns the byte key into a String.
	 */
	public static final String SEQ_STR = "Seq";
	public static final String NACK_STR = "NAck";
	public static final String CID_STR = "Cid";
	public static final String SID_STR = "Sid";
	public static final String APP_STR = "App";
	public static final String UA_STR = "Ua";
	public static final String SIGN_STR = "Sign";
	public static final String API_STR = "Api";
	public static final String PV_STR = "Pv";
	public static final String AT_STR = "At";
	public static final String SSL_STR = "Ssl";
	public static final String SD_STR = "Sd";
	public static final String PWD_STR = "pwd";
	public static final String ENC_STR = "enc";
	
	/**
	 * NAck values. With 1, SendData writes the Seq and NAck lines; with 0, it writes neither.
	 * RepeatDataManager skips the repeat check for inbound packets carrying 0.
	 */
	public static final int NACK_RESPONSE = 1;
	public static final int NACK_UNRESPONSE = 0;

	public static final String CHARACTER_ENCODING = "UTF-8";
    
	// 会话等待回执时间
	public static final int ACTIVE_SESSION_WAITTIME = 15;

}
