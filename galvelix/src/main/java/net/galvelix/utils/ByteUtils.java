/*
 * Static helpers for byte data: formatting a ratio as a percentage, rendering byte counts as KB or
 * MB, joining arrays, testing a prefix and splitting at a delimiter byte. No state is shared; each
 * method works on its arguments alone.
 */
package net.galvelix.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ByteUtils {
	public static String percent(int y, int z) {
		String baifenbi = "";// 接受百分比的值
		double baiy = y * 1.0;
		double baiz = z * 1.0;
		// Double division means z of zero gives Infinity or NaN instead of throwing; y=1, z=3
		// yields 0.333…, formatted as "33.33%".
		double fen = baiy / baiz;
		NumberFormat nf = NumberFormat.getPercentInstance();
		nf.setMinimumFractionDigits(2); // 保留两位小数
		baifenbi = nf.format(fen);
		return baifenbi;
	}

	/**
	 * 把字节单位转化为KB或MB
	 */
	public static String getSize(int size) {
		DecimalFormat df = new DecimalFormat("###.##");
		// Values under 1048576 bytes are shown in KB, e.g. 1536 gives "1.5KB"; larger ones in MB,
		// e.g. 3145728 gives "3MB", since "###.##" drops trailing zeros.
		if (size < 1024 * 1024) {
			float f = ((float) size / 1024);
			return df.format(f) + "KB";
		} else {
			float f = ((float) size / (1024 * 1024));
			return df.format(f) + "MB";
		}
	}

	/**
	 * 把字节单位转化为KB或MB
	 * 
	 * @param size 字节数
	 */
	public static String getSize(long size) {
		DecimalFormat df = new DecimalFormat("###.##");
		if (size < 1024 * 1024) {
			float f = ((float) size / 1024);
			return df.format(f) + "KB";
		} else {
			float f = ((float) size / (1024 * 1024));
			return df.format(f) + "MB";
		}
	}

	/**
	 * 合并两个字节数组
	 */
	public static byte[] addBytes(byte[] data1, byte[] data2) {
		byte[] newbyte = new byte[data1.length + data2.length];
		System.arraycopy(data1, 0, newbyte, 0, data1.length);
		System.arraycopy(data2, 0, newbyte, data1.length, data2.length);
		return newbyte;
	}

	/**
	 * 合并字节数组列表
	 */
	public static byte[] List2Bytes(List<byte[]> dataList) {
		// The first pass sizes the result so the second pass can copy each array at a running
		// offset.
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

	public static boolean startWith(byte[] data, String flag) {
		// Uses the platform default charset, so the bytes compared depend on it.
		byte[] flagBytes = flag.getBytes();
		if (data.length < flagBytes.length) {
			return false;
		}
		for (int i = 0; i < flagBytes.length; i++) {
			if (data[i] != flagBytes[i]) {
				return false;
			}
		}
		return true;
	}

	// 按flag的第一个字节切分
	public static List<byte[]> split(byte[] data, String flag) {
		List<byte[]> lines = new ArrayList<byte[]>();
		int topindex = 0;
		for (int j = 0; j < data.length; j++) {
			// Only the flag's first byte splits; "a,,b," yields "a", "", "b", with no empty piece
			// after a trailing delimiter.
			if (data[j] == flag.getBytes()[0]) {
				lines.add(Arrays.copyOfRange(data, topindex, j));
				topindex = j + 1;
			}

		}
		if (topindex < data.length) {
			lines.add(Arrays.copyOfRange(data, topindex, data.length));
		}
		return lines;
	}

}
