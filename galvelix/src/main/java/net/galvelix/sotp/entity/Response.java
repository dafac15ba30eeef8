/*
 * Holds one parsed incoming message, filled field by field by EntityUtils.getResponse and read
 * afterwards, for example by getObject through getPvs.
 */
package net.galvelix.sotp.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * @Description:接收消息
 */
public class Response {
	/**
	 * getResponse never sets this, so it stays 0 unless a caller sets it.
	 */
	private long receiveTime;
	private String headType;
	private String headVersion;
	private int code;
	private int nack;
	private int seq;
	/**
	 * Plain header params; a repeated key keeps its last value.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	/**
	 * Typed Pv values in the order they appeared.
	 */
	private List<PvParam> pvs = new ArrayList<PvParam>();
	/**
	 * Holds one attachment and, below, one Ua; a later line of the same kind overwrites the
	 * earlier one.
	 */
	private AtFile file;
	private Ua ua;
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

	public Map<String, String> getParams() {
		return params;
	}

	public void putParam(String key, String value) {
		this.params.put(key, value);
	}

	public List<PvParam> getPvs() {
		return pvs;
	}

	public void addPv(PvParam pv) {
		this.pvs.add(pv);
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
