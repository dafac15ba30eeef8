/*
 * Outbound packet that serializes itself in one of two layouts. toBytes writes everything in
 * clear: a head line such as "CALL SOTP/2.0", Seq and NAck when a reply is wanted, an optional
 * length-prefixed Ssl block, then header params, Pv lines and an At file line. toEncryptBytes
 * keeps only the head line and a Sid header in clear. It moves Seq, NAck, the other params, the
 * Pvs and the file into a body encrypted with AESEncrypt under the given password, sent as a
 * length-prefixed Sd block. Neither layout writes sendTime or reSendTimes, and ssl appears only in
 * toBytes.
 */
package net.galvelix.sotp.entity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.sotp.utils.AESEncrypt;
import net.galvelix.sotp.utils.ByteUtils;

/**
 * 发送数据实体.
 *
 */
public class SendData {
	private byte[] headType;
	private long sendTime; // 发送时间
	private int reSendTimes; // 重发次数
	private int nack; // 是否需要应答='0'否, ='1'是
	private int seq;
	/**
	 * Byte-array keys hash and compare by identity, so putting one name twice through different
	 * arrays keeps both entries; HashMap also gives no fixed line order.
	 */
	private Map<byte[], String> params = new HashMap<byte[], String>();
	private Vector<PvParam> pvs = new Vector<PvParam>();
	private AtFile file;
	private byte[] ssl;
	
	public byte[] getSsl() {
		return ssl;
	}

	public void setSsl(byte[] ssl) {
		this.ssl = ssl;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public byte[] getHeadType() {
		return headType;
	}

	public void setHeadType(byte[] headType) {
		this.headType = headType;
	}

	public long getSendTime() {
		return sendTime;
	}

	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}

	public int getReSendTimes() {
		return reSendTimes;
	}

	public void setReSendTimes(int reSendTimes) {
		this.reSendTimes = reSendTimes;
	}

	public int getNack() {
		return nack;
	}

	public void setNack(int nack) {
		this.nack = nack;
	}

	public Map<byte[], String> getParams() {
		return params;
	}

	public void putParam(byte[] key, String value) {
		params.put(key, value);
	}

	public Vector<PvParam> getPvs() {
		return pvs;
	}

	public void addPv(PvParam pv) {
		pvs.add(pv);
	}

	public AtFile getFile() {
		return file;
	}

	public void setFile(AtFile file) {
		this.file = file;
	}

	public int getSeq() {
		return seq;
	}
	
	
	public byte[] toEncryptBytes(String ssl_pwd){
		byte[] newBytes = ByteUtils.addBytes(headType, SOTPConstants.SPACE, SOTPConstants.SOTP_HEAD,SOTPConstants.ENTER);
		byte[] sdBytes = new byte[]{};
		// Seq and NAck travel inside the encrypted body, and only when NAck is 1.
		if(nack==SOTPConstants.NACK_RESPONSE){sdBytes = ByteUtils.addBytes(sdBytes,SOTPConstants.SEQ,SOTPConstants.COLON,String.valueOf(seq).getBytes(),SOTPConstants.ENTER,SOTPConstants.NACK,SOTPConstants.COLON
				,String.valueOf(nack).getBytes(),SOTPConstants.ENTER);}
		
		if (params != null) {
			for (Map.Entry<byte[], String> entry : params.entrySet()) {
				// Array equals compares identity, so the Sid stays in clear only when its key is
				// the SOTPConstants.SID array itself. Any other array holding the same text lands
				// in the encrypted body.
				if(SOTPConstants.SID.equals(entry.getKey())){
					newBytes = ByteUtils.addBytes(newBytes,
							entry.getKey(), SOTPConstants.COLON,
							entry.getValue().getBytes(), SOTPConstants.ENTER);
				}else{
				sdBytes = ByteUtils.addBytes(sdBytes, entry.getKey(),
						SOTPConstants.COLON,entry.getValue().getBytes(),
						SOTPConstants.ENTER);
			}}
		}
		if (pvs != null) {
			for (PvParam pv : pvs) {
				sdBytes = ByteUtils.addBytes(sdBytes, SOTPConstants.PV,
						SOTPConstants.COLON, pv.toBytes(),
						SOTPConstants.ENTER);
			}
		}
		if (file != null) {
			sdBytes = ByteUtils.addBytes(sdBytes, SOTPConstants.AT,
					SOTPConstants.COLON, file.toBytes(),
					SOTPConstants.ENTER);
		}
		
		// The assembled body is encrypted in one call; with NAck 0 and no params, Pvs or file, an
		// empty body is encrypted.
		byte[] enBytes = AESEncrypt.encrypt(sdBytes, ssl_pwd);
		// The length prefix is the cipher text length, e.g. "Sd: 32\n" then 32 bytes and a
		// newline, so a reader can take the binary block without scanning for line ends.
		newBytes = ByteUtils.addBytes(newBytes,SOTPConstants.SD,SOTPConstants.COLON,
				String.valueOf(enBytes.length).getBytes(),SOTPConstants.ENTER,enBytes,SOTPConstants.ENTER);
		
		return newBytes;
	}
	
	
	public byte[] toBytes() {
		byte[] newBytes = ByteUtils.addBytes(headType, SOTPConstants.SPACE, SOTPConstants.SOTP_HEAD,SOTPConstants.ENTER);
		// Arrays.equals compares content here, so any "ACK" array qualifies. An ACK is only the
		// head and Seq, e.g. "ACK SOTP/2.0\nSeq: 7\n", and nothing else is written.
		if(Arrays.equals(SOTPConstants.ACK,headType)){
			return ByteUtils.addBytes(newBytes,SOTPConstants.SEQ,SOTPConstants.COLON,String.valueOf(seq).getBytes(),SOTPConstants.ENTER);
		}else{
			// For other types, the Seq and NAck lines are written only when NAck is 1, giving
			// "Seq: 7\nNAck: 1\n".
			if(nack==SOTPConstants.NACK_RESPONSE){newBytes = ByteUtils.addBytes(newBytes,SOTPConstants.SEQ,SOTPConstants.COLON,String.valueOf(seq).getBytes(),SOTPConstants.ENTER,SOTPConstants.NACK,SOTPConstants.COLON
					,String.valueOf(nack).getBytes(),SOTPConstants.ENTER);}
		}
		
		if(ssl !=null){
			// Ssl goes out as a byte-count line, then the raw bytes and a newline, matching the Sd
			// layout of the encrypted form.
			newBytes = ByteUtils.addBytes(newBytes,SOTPConstants.SSL,SOTPConstants.COLON,
					String.valueOf(ssl.length).getBytes(),SOTPConstants.ENTER,ssl,SOTPConstants.ENTER);
		}
		if (params != null) {
			for (Map.Entry<byte[], String> entry : params.entrySet()) {
				newBytes = ByteUtils.addBytes(newBytes,
						entry.getKey(), SOTPConstants.COLON,
						entry.getValue().getBytes(), SOTPConstants.ENTER);
			}
		}
		if (pvs != null) {
			// Each Pv line is "Pv: " plus PvParam.toBytes and a newline.
			for (PvParam pv : pvs) {
				newBytes = ByteUtils.addBytes(newBytes, SOTPConstants.PV,
						SOTPConstants.COLON, pv.toBytes(),
						SOTPConstants.ENTER);
			}
		}
		if (file != null) {
			newBytes = ByteUtils.addBytes(newBytes, SOTPConstants.AT,
					SOTPConstants.COLON, file.toBytes(),
					SOTPConstants.ENTER);
		}
		return newBytes;
	}
}
