/*
 * The callbacks run on the client's threads and pass outcomes to main through one queue: a
 * Response from receive, or a String from noNetwork, onError, overTime or rsaError. Main starts
 * the client thread, queues the open-session request and then the CALL, and takes the first
 * outcome within 40 s. Only a Response prints the session and the Pv list.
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
import net.galvelix.sotp.utils.SendDataUtils;

/**
 * Tries the api client: opens a session and sends one CALL with two Pv params, printing each
 * callback. Arguments: host port [encrypt]; with encrypt the session, the CALL and its reply are
 * encrypted.
 */
public class ApiExample {
	public static void main(String[] args) throws Exception {
		BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
		Client client = new Client(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 9000);
		client.registerCallback(new ClientCallBack() {
			public void noNetwork(String msg) {
				System.out.println("noNetwork: " + msg);
				results.add(msg);
			}

			public void sendErrorNetwork(SendData sendData, String error) {
				System.out.println("sendErrorNetwork: " + error);
			}

			public void network(String msg) {
				System.out.println("network: " + msg);
			}

			public void receive(Response res, String err) {
				System.out.println("receive: CALL code " + res.getCode() + ", Api " + res.getParam("Api"));
				results.add(res);
			}

			public void onError(Response res, String errMsg) {
				// The error message is queued instead of the Response, so main treats this reply
				// as a failure.
				System.out.println("onError: code " + res.getCode());
				results.add(errMsg);
			}

			public void detectInvaildSessionAndReopen(Response res, String errMsg) {
				System.out.println("detectInvaildSessionAndReopen: code " + res.getCode());
			}

			public void overTime(SendData sendData, String msg) {
				System.out.println("overTime: " + msg);
				results.add(msg);
			}

			public void rsaError(String error) {
				System.out.println("rsaError: " + error);
				results.add(error);
			}
		});
		boolean encrypt = args.length > 2 && "encrypt".equals(args[2]);
		client.setEncrypt(encrypt);
		new Thread(client).start();

		// The encrypted open-session request carries this client's RSA public key.
		client.send(encrypt ? SendDataUtils.openEncryptSession("example", client.getrSAEncrypt().getPublicKey())
				: SendDataUtils.openSession("example"));
		SendData call = SendDataUtils.getDefaultSendData("example", "echo");
		call.addPv(new PvParam("name", "SOTP"));
		call.addPv(new PvParam("count", 3));
		client.send(call);
		// The first outcome decides the run. An error string here means failure even if a reply
		// follows later, and null means nothing came within 40 s.
		Object result = results.poll(40, TimeUnit.SECONDS);
		if (result instanceof Response) {
			System.out.println("session " + client.getSessionIdCur() + (encrypt ? " (encrypted)" : ""));
			for (PvParam pv : ((Response) result).getPvs())
				System.out.println("  " + new String(pv.getParamName()) + " = " + pv.getParamValue() + " ("
						+ new String(pv.getParamType()) + ")");
		}
		client.close();
		// Exit status is 0 only for a Response; a string or a timeout gives 1.
		System.exit(result instanceof Response ? 0 : 1);
	}
}
