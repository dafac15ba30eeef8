/*
 * Shared strings and numbers of the SOTP/2.0 text protocol: line and field separators, frame type
 * names, header field names, the two acknowledgement flag values and the charset name.
 */
package net.galvelix.sotp.constants;

public class SOTPConstants {
	
	public static final String ENTER = "\n";
	public static final String COLON = ": ";
	public static final String SEMI_COLON  = ";";
	public static final String SPACE  = " ";
	
	public static final String SOTP_HEAD = "SOTP/2.0";
	
	public static final String ACK = "ACK";
	public static final String OPEN = "OPEN";
	public static final String CALL = "CALL";
	public static final String CLOSE = "CLOSE";
	public static final String ACTIVE = "ACTIVE";
	
	public static final String SEQ = "Seq";
	public static final String NACK = "NAck";
	
	public static final String CID = "Cid";
	public static final String SID = "Sid";
	public static final String APP = "App";
	public static final String UA = "Ua";
	public static final String SIGN = "Sign";
	public static final String API = "Api";
	public static final String PV = "Pv";
	public static final String AT = "At";
	
	public static final String PWD = "pwd";
	public static final String ENC = "enc";
	
	/**
	 * Value of a frame's nack field when the receiver must answer with an ACK; Client acks such
	 * incoming frames and resends its own until they are acknowledged.
	 */
	public static final int NACK_RESPONSE = 1;
	public static final int NACK_UNRESPONSE = 0;
	
	public static final String CHARACTER_ENCODING="UTF-8";
	
	
}
