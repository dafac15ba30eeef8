/*
 * Static switches and console printers: debug prints only when the given flag is true, err always
 * prints to standard error, each with a millisecond timestamp.
 */
package net.galvelix.sotp.utils;

public class Log {
	
	public static boolean SOTP_FAILURE  = true;
	
	public static boolean API_INFO = false;
	
	public static boolean API_INFO_DETAIL = false;
	
	public static boolean API_TIME_DEBUG = false;//SOTP请求返回时间
	public static void debug(boolean type, Object message) {
		if (type) {
			System.out.println(message + "("+DateCurUtils.getCurrentDateTime()+")");
		}
	}
	
	public static void err(Object message) {
		System.err.println(message + "("+DateCurUtils.getCurrentDateTime()+")");
	}

}
