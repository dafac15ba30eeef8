/*
 * Events Client raises: network loss and recovery, CALL replies split into results and errors,
 * write failures, OPEN, ACTIVE and CLOSE session frames, and CALL requests unanswered for 25
 * seconds.
 */
package net.galvelix.sotp.api;

import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;

public interface ClientCallBack {
	public void noNetwork();
	
	public void network();
	
	public void receive(Response data);
	
	public void onError(Response data);
	
	public void sendErrorNetwork(SendData data);
	
	public void openSession(Response data);
	
	public void activeSession(Response data);
	
	public void closeSession(Response data);
	
	public void overTime(SendData data);
	
}
