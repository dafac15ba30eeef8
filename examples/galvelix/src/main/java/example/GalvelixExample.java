/*
 * Runs one session in order: OPEN, a CALL with two Pvs, then CLOSE. send only queues each request,
 * and the client's own threads write it. The reply callbacks put Responses on a shared queue, and
 * next() takes them one at a time, so each step waits for the reply before it. noNetwork, overTime
 * or 30 s without a reply exits with status 1.
 */
package example;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.galvelix.sotp.api.Client;
import net.galvelix.sotp.api.ClientCallBack;
import net.galvelix.sotp.entity.PvParam;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;

/**
 * Tries the galvelix client: OPEN, one CALL with two Pv params, then CLOSE, printing each
 * callback. Argument: the server's host:port.
 */
public class GalvelixExample {
	private static final BlockingQueue<Response> replies = new LinkedBlockingQueue<Response>();
	/**
	 * One counter supplies both Seq and Cid, so OPEN gets 1, CALL gets 2 and CLOSE gets 3.
	 */
	private static int seq;

	public static void main(String[] args) throws Exception {
		Client client = new Client(args.length > 0 ? args[0] : "127.0.0.1:9000");
		// Registered before the client thread starts, because run() calls noNetwork when the
		// channel cannot be opened.
		client.registerCallback(new ClientCallBack() {
			public void noNetwork() {
				System.out.println("noNetwork");
				System.exit(1);
			}

			public void network() {
				System.out.println("network");
			}

			// The client calls this only for CALL replies with code -100 or above. Lower codes go
			// to onError, which also queues the reply so main goes on.
			public void receive(Response data) {
				System.out.println("receive: CALL code " + data.getCode() + ", Api " + data.getParams().get("Api"));
				replies.add(data);
			}

			public void onError(Response data) {
				System.out.println("onError: code " + data.getCode());
				replies.add(data);
			}

			public void sendErrorNetwork(SendData data) {
				System.out.println("sendErrorNetwork: " + data.getHeadType());
			}

			public void openSession(Response data) {
				System.out.println("openSession: Sid " + data.getParams().get("Sid"));
				replies.add(data);
			}

			public void activeSession(Response data) {
				System.out.println("activeSession: code " + data.getCode());
			}

			public void closeSession(Response data) {
				System.out.println("closeSession: Sid " + data.getParams().get("Sid"));
				replies.add(data);
			}

			// Fires for a CALL that has had no reply 25 s after its latest send, which is before
			// next() gives up at 30 s.
			public void overTime(SendData data) {
				System.out.println("overTime: " + data.getHeadType());
				System.exit(1);
			}
		});
		new Thread(client).start();

		client.send(request("OPEN", null));
		// Only OPEN has been sent so far, so the first queued reply is its answer carrying Sid.
		String sid = next().getParams().get("Sid");
		SendData call = request("CALL", sid);
		call.putParam("Api", "echo");
		call.addPv(new PvParam("name", "SOTP"));
		call.addPv(new PvParam("count", 3));
		client.send(call);
		for (PvParam pv : next().getPvs())
			System.out.println("  " + pv.getParamName() + " = " + pv.getParamValue() + " (" + pv.getParamType() + ")");
		client.send(request("CLOSE", sid));
		next();
		client.close();
		System.exit(0);
	}

	private static SendData request(String type, String sid) {
		SendData data = new SendData();
		data.setHeadType(type);
		data.setNack(1);
		data.setSeq(++seq);
		data.putParam("Cid", String.valueOf(seq));
		if (sid != null)
			data.putParam("Sid", sid);
		return data;
	}

	private static Response next() throws InterruptedException {
		Response res = replies.poll(30, TimeUnit.SECONDS);
		if (res == null) {
			System.out.println("no reply");
			System.exit(1);
		}
		return res;
	}
}
