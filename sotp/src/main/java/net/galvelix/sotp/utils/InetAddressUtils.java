/*
 * Turns a host string into an InetAddress, keeping a name-to-address cache in ip.properties under
 * the work path so a name can still resolve when lookup fails. Dotted quads bypass the cache;
 * names trigger loadProperties, a lookup and, when new, a rewrite of the file through
 * writeProperties. getInstance returns one lazily built shared instance.
 */
package net.galvelix.sotp.utils;

import com.entboost.CommonConfigure;
import com.entboost.Log4jLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class InetAddressUtils {
	private static String TAG = InetAddressUtils.class.getSimpleName();
	private static String LONG_TAG = InetAddressUtils.class.getName();

	private static InetAddressUtils mInstance;

	public static InetAddressUtils getInstance() {
		if (mInstance == null)
			mInstance = new InetAddressUtils();
		return mInstance;
	}

	private Properties prop;

	/**
	 * Runs at most once: a missing file leaves prop empty but non-null, so it is never reread, and
	 * read errors are ignored.
	 */
	private void loadProperties() {
		if (prop == null) {
			prop = new Properties();
			File propFile = new File(CommonConfigure.getWorkPath() + "ip.properties");
			if (!propFile.exists())
				return;
			InputStream in = null;
			try {
				FileInputStream fin = new FileInputStream(propFile);
				in = new BufferedInputStream(fin);
				prop.load(in);
			} catch (Exception e) {
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Strings of 7 to 15 characters are tested against a pattern allowing 1-255 for the first part
	 * and 0-255 for the other three.
	 */
	private boolean isIP(String addr) {
		if (addr.length() < 7 || addr.length() > 15 || "".equals(addr)) {
			return false;
		}
		/**
		 * 判断IP格式和范围
		 */
		String rexp = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";

		Pattern pat = Pattern.compile(rexp);

		Matcher mat = pat.matcher(addr);

		boolean ipAddress = mat.find();

		return ipAddress;
	}

	/*
	 * 属性文件的写入
	 */
	public void writeProperties(String keyname, String keyvalue) {
		// prop must be loaded first; the key is set in memory and the whole map is written back,
		// replacing the file.
		OutputStream fos = null;
		try {
			String fileName = CommonConfigure.getWorkPath() + "ip.properties";
			Log4jLog.d(LONG_TAG, "ip file:" + fileName);
			fos = new FileOutputStream(fileName);
			// 设置ip对应值
			prop.setProperty(keyname, keyvalue);
			// 将Properties写入到输出流
			prop.store(fos, "Update '" + keyname + "' value");
		} catch (IOException e) {
			Log4jLog.e(LONG_TAG, "属性文件更新错误", e);
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Names resolved by lookup are returned directly; if lookup fails, the cached address is used,
	 * and null comes back when there is none or it will not parse.
	 */
	public InetAddress getInetAddress(String addr) {
		String ip = null;
		if (!isIP(addr)) {
			loadProperties();
			try {
				InetAddress newIpAddr = InetAddress.getByName(addr);
				// The check uses the requested name while the entry goes under getHostName(),
				// which for a lookup by name returns that same name.
				if (StringUtils.isBlank(prop.getProperty(addr))) {
					writeProperties(newIpAddr.getHostName(),
							newIpAddr.getHostAddress());
				}
				return newIpAddr;
			} catch (UnknownHostException e) {
				Log4jLog.e(LONG_TAG, "域名解析错误", e);
				ip = prop.getProperty(addr);
				if (StringUtils.isNotBlank(ip))
					Log4jLog.d(LONG_TAG, "从缓存中获取域名地址对应的IP："+addr+"("+ip+")");
				else
					return null;
			}
		} else {
			// 设置ip对应值
			ip = addr;
		}
		// getByName on an address literal parses it without a DNS lookup.
		try {
			return InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			Log4jLog.e(LONG_TAG, "ip错误", e);
			return null;
		}
	}
}
