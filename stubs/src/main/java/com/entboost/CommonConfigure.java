/*
 * Stand-in for the outside configuration class that InetAddressUtils imports: the folder the
 * program works in is the JVM's working directory.
 */
package com.entboost;

import java.io.File;

public class CommonConfigure {
	/**
	 * The working folder, ending in a separator.
	 */
	public static String getWorkPath() {
		return System.getProperty("user.dir") + File.separator;
	}
}
