/*
 * Static helpers for byte arrays and display strings: a ratio as a percentage, a byte count as KB
 * or MB, joining arrays, testing a prefix and splitting on separator bytes. Each method stands
 * alone and keeps no state.
 */
package net.galvelix.sotp.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

import org.apache.commons.lang3.ArrayUtils;

public class ByteUtils {
	/**
	 * Divides in double, then formats with at least one fraction digit; for example 13 of 25365 is
	 * about 0.0005, shown as "0.1%" in an English locale.
	 */
	public static String percent(long y, long z) {
		String baifenbi = "";// 接受百分比的值
		double baiy = y * 1.0;
		double baiz = z * 1.0;
		double fen = baiy / baiz;
		NumberFormat nf = NumberFormat.getPercentInstance();
		nf.setMinimumFractionDigits(1);
		baifenbi = nf.format(fen);
		return baifenbi;
	}

	/**
	 * Sizes below 1048576 are shown in KB, others in MB, with at most two decimals: 1536 gives
	 * "1.5KB" and 3145728 gives "3MB".
	 */
	public static String getSize(int size) {
		DecimalFormat df = new DecimalFormat("###.##");
		if (size < 1024 * 1024) {
			float f = ((float) size) / 1024;
			return df.format(f) + "KB";
		} else {
			float f = ((float) size) / (1024 * 1024);
			return df.format(f) + "MB";
		}
	}
	public static String getSize(long size) {
		DecimalFormat df = new DecimalFormat("###.##");
		if (size < 1024 * 1024) {
			float f = ((float) size) / 1024;
			return df.format(f) + "KB";
		} else {
			float f = ((float) size) / (1024 * 1024);
			return df.format(f) + "MB";
		}
	}
	/**
	 * Sums the lengths first, then copies each array in argument order; null arguments are
	 * skipped, and no arguments gives an empty array.
	 */
	public static byte[] addBytes(byte[]... data) {
		int length = 0;
		for (byte[] byt : data) {
			if (byt != null)
				length += byt.length;
		}
		byte[] newbyte = new byte[length];
		int destPos = 0;
		for (byte[] byt : data) {
			if (byt != null) {
				System.arraycopy(byt, 0, newbyte, destPos, byt.length);
				destPos += byt.length;
			}
		}
		return newbyte;
	}

	/**
	 * Same two-pass join as addBytes, in the vector's order.
	 */
	public static byte[] List2Bytes(Vector<byte[]> dataList) {
		int length = 0;
		for (byte[] data : dataList) {
			length += data.length;
		}
		byte[] newbyte = new byte[length];
		int index = 0;
		for (byte[] data : dataList) {
			System.arraycopy(data, 0, newbyte, index, data.length);
			index += data.length;
		}
		return newbyte;
	}

	/**
	 * A null or empty prefix returns false, so an empty start never matches.
	 */
	public static boolean startWith(byte[] data, byte[] start) {
		if (ArrayUtils.isEmpty(data) || ArrayUtils.isEmpty(start))
			return false;
		if (start.length > data.length)
			return false;
		for (int i = 0; i < start.length; i++) {
			if (data[i] != start[i])
				return false;
		}
		return true;
	}

	/**
	 * Any byte that occurs in separator ends a field. In a run of separator bytes, the first
	 * closes the field and each further separator.length bytes adds an empty field; with separator
	 * "," the data "a,,b" gives "a", "", "b". Null or empty data returns null.
	 */
	public static Vector<byte[]> split(byte[] data, byte[] separator) {
		if (data == null)
			return null;
		int len = data.length;
		if (len == 0)
			return null;
		int i = 0;
		int start = 0;
		boolean match = true;
		boolean lastMatch = false;
		int slength = 0;
		Vector<byte[]> lines = new Vector<byte[]>();
		while (i < len) {
			if (ArrayUtils.indexOf(separator, data[i]) >= 0) {
				slength++;
				if (match) {
					lastMatch = true;
					lines.add(ArrayUtils.subarray(data, start, i));
					match = false;
				}
				if (slength > separator.length) {
					lines.add(new byte[0]);
					slength -= separator.length;
				}
				i++;
				start = i;
			} else {
				slength = 0;
				lastMatch = false;
				match = true;
				i++;
			}
		}
		// Adds the last field, which is empty when data ends in a separator byte.
		if (match || lastMatch)
			lines.add(ArrayUtils.subarray(data, start, i));
		return lines;
	}

	public static void main(String[] args) {
		System.out.println(ByteUtils.percent(13, 25365));
	}
}
