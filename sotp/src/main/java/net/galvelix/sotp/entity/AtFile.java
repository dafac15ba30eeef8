/*
 * Holds one chunk of a file attachment and serializes it as the value of an At line. The output is
 * a header with the name and three numeric fields, a newline, then the raw chunk bytes.
 */
package net.galvelix.sotp.entity;

import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.sotp.utils.ByteUtils;

public class AtFile {
	public static final byte[] AT_FORM = "at=".getBytes();
	public static final byte[] AI_FORM = "ai=".getBytes();
	public static final byte[] AL_FORM = "al=".getBytes();
	private String fileName;// 文件名称
	private long totalLength;// 文件总长度
	private int currentLength;// 当前字节长度
	private long orderLength; // 顺序
	private byte[] fileBytes;// 文件内容

	public String getFileName() {
		return fileName;
	}

	public long getTotalLength() {
		return totalLength;
	}

	public int getCurrentLength() {
		return currentLength;
	}

	public long getOrderLength() {
		return orderLength;
	}

	public byte[] getFileBytes() {
		return fileBytes;
	}

	public AtFile(String fileName, long totalLength, int currentLength,
			long orderLength, byte[] fileBytes) {
		this.fileName = fileName;
		this.totalLength = totalLength;
		this.currentLength = currentLength;
		this.orderLength = orderLength;
		this.fileBytes = fileBytes;
	}

	/**
	 * Example: name "a.txt", totalLength 100, orderLength 0 and currentLength 10 give
	 * "a.txt;at=100;ai=0;al=10\n" followed by the chunk. Here at carries totalLength, ai carries
	 * orderLength and al carries currentLength.
	 */
	public byte[] toBytes() {
		return ByteUtils.addBytes(fileName.getBytes(), SOTPConstants.SEMI_COLON,
				AT_FORM, String.valueOf(totalLength).getBytes(),
				SOTPConstants.SEMI_COLON, AI_FORM,
				String.valueOf(orderLength).getBytes(),
				SOTPConstants.SEMI_COLON, AL_FORM,
				String.valueOf(currentLength).getBytes(), SOTPConstants.ENTER,
				fileBytes);
	}

	/**
	 * Decodes the whole serialized form, chunk bytes included, with the platform default charset.
	 */
	public String toString(){
		return new String(toBytes());
	}
	
}
