package net.galvelix.sotp.api;

import java.util.concurrent.ConcurrentHashMap;

import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;

/**
 * Sends that wait for an ACK, by Seq. The resend threads read and remove entries directly through
 * getList().
 */
public class RewireDataManager {
	
	private ConcurrentHashMap<Integer, SendData> sendDataMaps = new ConcurrentHashMap<Integer, SendData>();
	
	public void addSendData(SendData data) {
		sendDataMaps.put(data.getSeq(), data);
	}
	
	// 收到ACK则不再重发
	public void acceptACK(Response res) {
		if (SOTPConstants.ACK_STR.equals(res.getHeadType())) {
			sendDataMaps.remove(res.getSeq());
		}
	}
	
	public ConcurrentHashMap<Integer, SendData> getList() {
		return sendDataMaps;
	}
	
	public void clear() {
		sendDataMaps.clear();
	}
}
