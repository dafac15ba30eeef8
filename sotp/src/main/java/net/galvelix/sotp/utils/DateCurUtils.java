/*
 * Gives the current time as millis, a Date or strings formatted through DateStrUtils, and checks a
 * string against today's yyyy-MM-dd form.
 */
package net.galvelix.sotp.utils;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class DateCurUtils {
	/**
	 * Blank input is false; the match is exact text, so any other format of today fails.
	 */
	public static boolean isCurDate(String date){
		if (StringUtils.isNotBlank(date) && date.equals(getCurrentDate()))
			return true;
		return false;
	}
	
	public static Long getCurrentTimeMillis(){
		return System.currentTimeMillis();
	}
	public static Date getDate(){
		return new Date();
	}
	public static String getCurrentDate(){
		return DateStrUtils.format(getDate(), "yyyy-MM-dd");
	}
	
	public static String getCurrentDateTime(){
		return DateStrUtils.format(getDate(), "yyyy-MM-dd HH:mm:ss SSS");
	}
	
	public static String getCurrentDate(String format){
		return DateStrUtils.format(getDate(), format);
	}
}
