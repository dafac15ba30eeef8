/*
 * Reads the current clock as millis, a Date or text formatted by DateStrUtils, and tests whether a
 * string is today's date.
 */
package net.galvelix.utils;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class DateCurUtils {
	/**
	 * Only text exactly equal to today's date in yyyy-MM-dd form matches. Blank input is false.
	 */
	public static boolean isCurDate(String date) {
		if (StringUtils.isNotBlank(date) && (date.equals(getCurrentDate()))) {
			return true;
		}
		return false;
	}

	public static Long getCurrentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static Date getDate() {
		return new Date();
	}

	public static String getCurrentDate() {
		return DateStrUtils.format(getDate(), "yyyy-MM-dd");
	}

	public static String getCurrentDateTime() {
		// Milliseconds follow the seconds after a space, not a dot.
		return DateStrUtils.format(getDate(), "yyyy-MM-dd HH:mm:ss SSS");
	}

	/**
	 * Each call takes a fresh Date, so repeated calls can differ.
	 */
	public static String getCurrentDate(String format) {
		return DateStrUtils.format(getDate(), format);
	}
}
