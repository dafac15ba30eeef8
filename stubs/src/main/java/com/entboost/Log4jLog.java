/*
 * Stand-in for the outside logging helper that the SOTP classes import: it hands each call on to
 * log4j 1.2 with a plain console set-up.
 */
package com.entboost;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class Log4jLog {
	static {
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
		}
	}

	public static void d(String tag, String msg) {
		Logger.getLogger(tag).debug(msg);
	}

	public static void i(String tag, String msg) {
		Logger.getLogger(tag).info(msg);
	}

	public static void e(String tag, String msg) {
		Logger.getLogger(tag).error(msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Logger.getLogger(tag).error(msg, t);
	}
}
