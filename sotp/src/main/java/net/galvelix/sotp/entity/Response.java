/*
 * Parsed inbound packet holding the head type and version, code, Seq and NAck, and plain header
 * values keyed by name. It also holds Pv parameters, an optional file chunk, Ua and the encrypted
 * Sd payload. RepeatDataManager reads headType, nack and seq, and stamps receiveTime, to detect
 * repeats.
 */
package net.galvelix.sotp.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class Response {
	/**
	 * Milliseconds, set by RepeatDataManager.checkRepeat when a Seq is first seen; clearOverTime
	 * ages entries by this value.
	 */
	private long receiveTime; // 接收到的时间戳
	private String headType;
	private String headVersion;
	private int code; // 代码
	private int nack; // 是否需要应答='0'否, ='1'是
	/**
	 * Key for repeat detection; a value of 0 bypasses the check.
	 */
	private int seq;
	/**
	 * Keys are Strings that putParam builds from byte keys with the default charset, so lookups
	 * use the SOTPConstants *_STR names.
	 */
	public Map<String, String> params = new HashMap<String, String>();
	public Vector<PvParam> pvs = new Vector<PvParam>();
	private AtFile file;
	private Ua ua;
	private byte[] sd; // 密文加密数据
	
	public byte[] getSd() {
		return sd;
	}

	public void setSd(byte[] sd) {
		this.sd = sd;
	}

	public Ua getUa() {
		return ua;
	}

	public void setUa(Ua ua) {
		this.ua = ua;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public String getHeadType() {
		return headType;
	}

	public void setHeadType(String headType) {
		this.headType = headType;
	}

	public String getHeadVersion() {
		return headVersion;
	}

	public void setHeadVersion(String headVersion) {
		this.headVersion = headVersion;
	}

	public long getReceiveTime() {
		return receiveTime;
	}

	public void setReceiveTime(long receiveTime) {
		this.receiveTime = receiveTime;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getNack() {
		return nack;
	}

	public void setNack(int nack) {
		this.nack = nack;
	}

	public String getParam(String key) {
		return params.get(key);
	}

	public void putParam(byte[] key, String value) {
		params.put(new String(key), value);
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

}
