/*
 * Builds an outgoing message and serializes it. The first line is "type version". An ACK adds only
 * its Seq; other messages add optional Seq and NAck lines, one line per param, then Pv and At
 * blocks whose bytes come from PvParam.toBytes and AtFile.toBytes. toString mirrors the same
 * layout as text.
 */
package net.galvelix.sotp.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.utils.ByteUtils;

/**
 * 
 * @Description:发送消息
 */
public class SendData {	
	private String headType;
	/**
	 * The default version written on the first line unless replaced.
	 */
	private String headVersion = "SOTP/2.0";
	/**
	 * Neither sendTime nor reSendTimes is written by toBytes or toString.
	 */
	private long sendTime;
	private int reSendTimes;
	private int nack;
	private int seq;
	private Map<String, String> params = new HashMap<String, String>();
	private List<PvParam> pvs = new ArrayList<PvParam>();
	private AtFile file;
	
	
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
	public Map<String, String> getParams() {
		return params;
	}
	public void putParam(String key,String value) {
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
		return this.seq;
	}
	
	public byte[] toBytes() {
		StringBuilder sb = new StringBuilder();
		sb.append(headType).append(" ").append(headVersion).append("\n");
		
		// An ACK carries only the header line and its Seq; params, Pv and At are never written for
		// it.
		if("ACK".equals(headType)) {
			sb.append("Seq").append(": ").append(this.seq).append("\n");
			return sb.toString().getBytes();
		}
		
		// Seq and NAck are written only when nack equals SOTPConstants.NACK_RESPONSE; otherwise
		// seq is left out too.
		if(nack == SOTPConstants.NACK_RESPONSE) {
			sb.append("Seq").append(": ").append(this.seq).append("\n");
			sb.append("NAck").append(": ").append(this.nack).append("\n");
		}
		
		if(params != null) {
			// Params follow HashMap iteration order, not insertion order.
			for(Map.Entry<String, String> entry : params.entrySet()) {
				sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
			}
		}
		
		// The header text is encoded in the platform default charset before the binary parts are
		// appended.
		byte[] topBytes = sb.toString().getBytes();
		
		if(pvs != null) {
			byte[] pvtopBytes = ByteUtils.addBytes("Pv".getBytes(),": ".getBytes());
			for(PvParam pv:pvs) {
				topBytes = ByteUtils.addBytes(topBytes, pvtopBytes);
				topBytes = ByteUtils.addBytes(topBytes, pv.toBytes());
				// This newline after each value is the separator getResponse skips when it jumps
				// past the pl bytes; without it the next line would be misread.
				topBytes = ByteUtils.addBytes(topBytes, "\n".getBytes());
			}
		}
		if(file != null) {
			byte[] attopBytes = ByteUtils.addBytes("At".getBytes(),": ".getBytes()) ;
			topBytes = ByteUtils.addBytes(topBytes,attopBytes);
			topBytes = ByteUtils.addBytes(topBytes,this.file.toBytes());
			// The same rule holds for the attachment: this newline ends the al raw bytes.
			topBytes = ByteUtils.addBytes(topBytes, "\n".getBytes());
		}
		return topBytes ;
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(headType).append(" ").append(headVersion).append("\n");
		
		if("ACK".equals(headType)) {
			sb.append("Seq").append(": ").append(this.seq).append("\n");
			return sb.toString();
		}
		
		if(nack == SOTPConstants.NACK_RESPONSE) {
			sb.append("Seq").append(": ").append(this.seq).append("\n");
			sb.append("NAck").append(": ").append(this.nack).append("\n");
		}
		
		if(params != null) {
			for(Map.Entry<String, String> entry : params.entrySet()) {
				sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
			}
		}
		
		if(pvs != null) {
			for(PvParam pv:pvs) {
				sb.append("Pv").append(": ").append(pv.toString()).append("\n");
			}
		}
		if(file != null) {
			sb.append("At").append(": ").append(this.file.toString()).append("\n");
		}
		return sb.toString() ;
	}
	
	
}
