/*
 * Detects packets received twice, by their Seq. checkRepeat records each first arrival with its
 * receive time and reports later arrivals of that Seq as repeats. clearOverTime forgets entries
 * older than WAIT_TIMES seconds, so the same Seq then counts as new again.
 */
package net.galvelix.sotp.api;

import java.util.concurrent.ConcurrentHashMap;

import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.sotp.entity.Response;

public class RepeatDataManager {
	
	// 已处理的ACK_Seq集合
	private ConcurrentHashMap<Integer, Response> waitResMaps = new ConcurrentHashMap<Integer, Response>();
	
	private final int WAIT_TIMES = 15; // 等待时间(秒)
	
	public void clear(){
		synchronized (waitResMaps) {
			waitResMaps.clear();
		}
	}
	
	public void clearOverTime(){
		synchronized (waitResMaps) {
			long curTime = System.currentTimeMillis();
			for (Response res : waitResMaps.values()) {
				// For example, an entry received 16000 ms ago exceeds 15000 and is removed.
				if(curTime - res.getReceiveTime()> WAIT_TIMES*1000){ //大于 15 秒则清除无用数据
					waitResMaps.remove(res.getSeq());
				}
			}
		}
	}
	
	// 是否已经接收过了该包
	public boolean checkRepeat(Response rs){
		// ACKs, packets that need no answer and Seq 0 are never recorded, so they always count as
		// new.
		if(SOTPConstants.ACK.equals(rs.getHeadType()) || rs.getNack()==SOTPConstants.NACK_UNRESPONSE || rs.getSeq()==0){
			return false; // 确认包或无需应答的包直接返回
		}
		
		long curTime = System.currentTimeMillis();
		boolean flag;
		
		synchronized (waitResMaps) {
			flag = waitResMaps.containsKey(rs.getSeq());
			if(flag==false){
				rs.setReceiveTime(curTime); // 设置 Map里 key的时间戳
				waitResMaps.put(rs.getSeq(), rs);
			}
		}
		
		return flag;
	}
}
