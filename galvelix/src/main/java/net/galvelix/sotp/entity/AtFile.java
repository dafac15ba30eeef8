/*
 * Holds one file attachment (its name, three length counters and its bytes) and writes it as the
 * "name;at=...;ai=...;al=..." header that EntityUtils.getResponse parses back. The at, ai and al
 * keys carry total, order and current length.
 */
package net.galvelix.sotp.entity;

import net.galvelix.utils.ByteUtils;

/**
 * 
 * @Description: 文件
 */
public class AtFile {
	public static final String AT_FORM = "at=";
	public static final String AI_FORM = "ai=";
	public static final String AL_FORM = "al=";
	private String fileName;
	private int totalLength;
	private int currentLength;
	private int orderLength;
	private byte[] fileBytes;
	public String getFileName() {
		return fileName;
	}

	public int getTotalLength() {
		return totalLength;
	}
	
	public int getCurrentLength() {
		return currentLength;
	}
	
	public int getOrderLength() {
		return orderLength;
	}
	
	public byte[] getFileBytes() {
		return fileBytes;
	}
	
	/**
	 * The arguments are total, current, order; getResponse passes at, al, ai, so a parsed header
	 * comes back unchanged through toBytes.
	 */
	public AtFile(String fileName,int totalLength,int currentLength,int orderLength,byte[] fileBytes) {
		this.fileName = fileName;
		this.totalLength = totalLength;
		this.currentLength = currentLength;
		this.orderLength = orderLength;
		this.fileBytes = fileBytes;
	}
	
	public byte[] toBytes() {
		StringBuilder stringBuilder = new StringBuilder();
		// The header ends in a newline and the raw bytes follow directly, with the header text
		// encoded in the platform default charset.
		stringBuilder.append(fileName).append(";").append(AT_FORM).append(totalLength).append(";").append(AI_FORM).append(orderLength).append(";").append(AL_FORM).append(currentLength).append("\n");
		return ByteUtils.addBytes(stringBuilder.toString().getBytes(), fileBytes);
	}
	
	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(fileName).append(";").append(AT_FORM).append(totalLength).append(";").append(AI_FORM).append(orderLength).append(";").append(AL_FORM).append(currentLength);
		return stringBuilder.toString();
	}
}
