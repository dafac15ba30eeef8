package net.galvelix.sotp.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateStrUtils {
	/**
	 * A new formatter each call, since SimpleDateFormat is not thread-safe.
	 */
	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
