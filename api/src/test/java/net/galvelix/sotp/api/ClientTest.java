/*
 * Tests Client end to end: the client's run loop runs on a daemon thread, and a local
 * DatagramSocket plays the server by hand. Each test reads what the client sends and takes header
 * fields or length-prefixed blocks out of it. It then writes replies back to the address of the
 * last packet received, and awaits the callbacks recorded by events. The four tests cover session
 * setup with a waiting CALL, RSA/AES-encrypted sessions, heartbeat and session loss, and resend
 * and timeout behaviour.
 */
package net.galvelix.sotp.api;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.sotp.entity.PvParam;
import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;
import net.galvelix.sotp.utils.AESEncrypt;
import net.galvelix.sotp.utils.ByteUtils;
import net.galvelix.sotp.utils.CallBackUtilsSotp;
import net.galvelix.sotp.utils.RSAEncrypt;
import net.galvelix.sotp.utils.SendDataUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs a Client against a UDP peer on 127.0.0.1 that the test plays by hand.
 */
public class ClientTest {
	/**
	 * events.await(name) returns the argument of that callback; await("receive") yields a
	 * Response, and await("overTime") yields a SendData.
	 */
	private final Events events = new Events();
	private DatagramSocket peer;
	/**
	 * Set by every receive(), so reply() only works after the client has sent something.
	 */
	private SocketAddress clientAddr;
	private Client client;

	@Before
	public void setUp() throws Exception {
		peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// 25 s is long enough for the 15 s heartbeat and the resend intervals.
		peer.setSoTimeout(25000);
		client = new Client("127.0.0.1", peer.getLocalPort());
		client.registerCallback(events.callback());
		// A daemon thread, so a client that never stops does not keep the JVM running.
		Thread thread = new Thread(client);
		thread.setDaemon(true);
		thread.start();
	}

	@After
	public void tearDown() {
		client.close();
		peer.close();
	}

	private byte[] receive() throws Exception {
		// 65507 bytes is the largest UDP payload over IPv4.
		DatagramPacket packet = new DatagramPacket(new byte[65507], 65507);
		peer.receive(packet);
		clientAddr = packet.getSocketAddress();
		return Arrays.copyOf(packet.getData(), packet.getLength());
	}

	private String receiveText() throws Exception {
		return new String(receive(), ISO_8859_1);
	}

	private void reply(byte[]... parts) throws Exception {
		byte[] bytes = ByteUtils.addBytes(parts);
		peer.send(new DatagramPacket(bytes, bytes.length, clientAddr));
	}

	private void reply(String text) throws Exception {
		reply(text.getBytes(ISO_8859_1));
	}

	/**
	 * Matches "name: value\n" with a value that has no whitespace, and fails the test if it is
	 * absent.
	 */
	private static String field(String packet, String name) {
		Matcher m = Pattern.compile(name + ": (\\S+)\n").matcher(packet);
		assertTrue(name + " missing in " + packet, m.find());
		return m.group(1);
	}

	/** The length-prefixed block after "name: N\n". */
	private static byte[] block(byte[] packet, String name) {
		String text = new String(packet, ISO_8859_1);
		int start = text.indexOf(name + ": ") + name.length() + 2;
		int end = text.indexOf('\n', start);
		return Arrays.copyOfRange(packet, end + 1, end + 1 + Integer.parseInt(text.substring(start, end)));
	}

	/**
	 * Polls every 20 ms and fails after 10 s.
	 */
	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long deadline = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > deadline)
				fail("condition not met in time");
		}
	}

	/** Sends OPEN, ACKs it and answers it with Sid sid; returns the OPEN's Cid. */
	private String openSession(String sid) throws Exception {
		client.send(SendDataUtils.openSession("app"));
		String open = receiveText();
		reply("ACK SOTP/2.0\nSeq: " + field(open, "Seq") + "\n");
		reply("OPEN SOTP/2.0 0\nCid: " + field(open, "Cid") + "\nSid: " + sid + "\n");
		waitFor(() -> sid.equals(client.getSessionIdCur()));
		return field(open, "Cid");
	}

	private static SendData call() {
		SendData call = SendDataUtils.getDefaultSendData("sign", "echo");
		call.addPv(new PvParam("n", 42));
		return call;
	}

	/**
	 * The CALL is queued before the session exists, so it goes out only after the OPEN reply and
	 * then carries Sid s-1.
	 */
	@Test
	public void callWaitsForTheSessionAndItsReplyReachesReceive() throws Exception {
		client.send(SendDataUtils.openSession("app"));
		client.send(call());
		String open = receiveText();
		assertTrue(open.startsWith("OPEN SOTP/2.0\n"));
		assertEquals("app", field(open, "App"));
		reply("ACK SOTP/2.0\nSeq: " + field(open, "Seq") + "\n");
		reply("OPEN SOTP/2.0 0\nCid: " + field(open, "Cid") + "\nSid: s-1\n");
		String call = receiveText();
		assertEquals("s-1", client.getSessionIdCur());
		assertEquals("s-1", field(call, "Sid"));
		reply("ACK SOTP/2.0\nSeq: " + field(call, "Seq") + "\n");

		// The reply asks for an ACK with seq 9, and its Pv body "42" is two bytes; sending it
		// twice must give two ACKs but only one receive.
		String callReply = "CALL SOTP/2.0 0\nSeq: 9\nNAck: 1\nCid: " + field(call, "Cid") + "\nPv: n;pt=int;pl=2\n42\n";
		reply(callReply);
		assertEquals(42, ((Response) events.await("receive")).getPvs().get(0).getParamValue());
		assertEquals("ACK SOTP/2.0\nSeq: 9\n", receiveText());
		reply(callReply);
		assertEquals("ACK SOTP/2.0\nSeq: 9\n", receiveText());
		events.assertNone("receive");

		reply("CALL SOTP/2.0 -1\nCid: 77\n");
		assertEquals(-1, ((Response) events.await("onError")).getCode());
	}

	/**
	 * The OPEN carries the client's public key in its Ssl block. The test RSA-encrypts the
	 * password with that key and returns it in Sd, and the client then sends Sid in clear and Cid,
	 * Api and Pv inside AES.
	 */
	@Test
	public void encryptedSessionCarriesCallsAndRepliesInSd() throws Exception {
		client.setEncrypt(true);
		client.send(SendDataUtils.openEncryptSession("app", client.getrSAEncrypt().getPublicKey()));
		SendData call = call();
		client.send(call);
		byte[] open = receive();
		PublicKey key = KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(block(open, "Ssl"))));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, key);
		byte[] sd = rsa.doFinal("pw-1".getBytes());
		reply("ACK SOTP/2.0\nSeq: " + field(new String(open, ISO_8859_1), "Seq") + "\n");
		reply(("OPEN SOTP/2.0 0\nCid: 1\nSid: s-2\nSd: " + sd.length + "\n").getBytes(), sd, "\n".getBytes());

		byte[] sent = receive();
		String clear = new String(sent, ISO_8859_1);
		assertEquals("s-2", field(clear, "Sid"));
		assertFalse(clear.contains("Api"));
		String inner = new String(AESEncrypt.desEncrypt(block(sent, "Sd"), "pw-1"), ISO_8859_1);
		String cid = field(inner, "Cid");
		assertEquals(CallBackUtilsSotp.getCallBackKey(call), cid);
		assertEquals("echo", field(inner, "Api"));
		assertTrue(inner.contains("Pv: n;pt=int;pl=2\n42\n"));

		// The reply's Seq, NAck, Cid and Pv lines exist only inside the encrypted Sd, so the
		// receive callback proves that the client decrypted and parsed them.
		byte[] body = AESEncrypt.encrypt(("Seq: 11\nNAck: 1\nCid: " + cid + "\nPv: n;pt=int;pl=2\n42\n").getBytes(), "pw-1");
		reply(("CALL SOTP/2.0 0\nSid: s-2\nSd: " + body.length + "\n").getBytes(), body, "\n".getBytes());
		assertEquals(42, ((Response) events.await("receive")).getPvs().get(0).getParamValue());

		// A password encrypted with a fresh key pair cannot be decrypted by the client, which must
		// report rsaError.
		Cipher other = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		other.init(Cipher.ENCRYPT_MODE, new RSAEncrypt().getPublicKey());
		sd = other.doFinal("pw-2".getBytes());
		reply(("OPEN SOTP/2.0 0\nCid: 1\nSid: s-3\nSd: " + sd.length + "\n").getBytes(), sd, "\n".getBytes());
		events.await("rsaError");
	}

	/**
	 * The first ACTIVE comes about 15 s after the session opens; a -103 reply clears it, a new
	 * OPEN sets it, and CLOSE clears it again.
	 */
	@Test
	public void heartbeatKeepsTheSessionUntilItIsInvalidOrClosed() throws Exception {
		String cid = openSession("s-3");
		String active = receiveText();
		assertTrue(active.startsWith("ACTIVE SOTP/2.0\n"));
		assertEquals("s-3", field(active, "Sid"));
		assertEquals(cid, field(active, "Cid"));
		reply("ACTIVE SOTP/2.0 -103\nCid: " + cid + "\n");
		events.await("detectInvaildSessionAndReopen");
		assertNull(client.getSessionIdCur());

		reply("OPEN SOTP/2.0 0\nCid: 1\nSid: s-4\n");
		waitFor(() -> "s-4".equals(client.getSessionIdCur()));
		reply("CLOSE SOTP/2.0 0\nCid: 1\nSid: s-4\n");
		waitFor(() -> client.getSessionIdCur() == null);
	}

	/**
	 * The unACKed CALL comes again after about 3 s; the test allows 2500 ms for timing slack.
	 */
	@Test
	public void unackedCallComesAgainAndUnansweredCallTimesOut() throws Exception {
		openSession("s-5");
		SendData call = call();
		long sent = System.currentTimeMillis();
		client.send(call);
		String first = receiveText();
		assertEquals(first, receiveText());
		assertTrue(System.currentTimeMillis() - sent >= 2500);
		reply("ACK SOTP/2.0\nSeq: " + field(first, "Seq") + "\n");

		// A reply removes "2" while the timeout thread is held in overTime for "1", the key
		// before it; the thread must go on and still time out the call above.
		events.overTimeGate = new CountDownLatch(1);
		// These packets ask for no ACK, so only the timeout map tracks them.
		SendData stale = SendDataUtils.getDefaultSendDataNackUnresponse("sign", "echo");
		stale.putParam(SOTPConstants.CID, "1");
		SendData next = SendDataUtils.getDefaultSendDataNackUnresponse("sign", "echo");
		next.putParam(SOTPConstants.CID, "2");
		client.send(next);
		client.send(stale);
		// Pushing sendTime to 0 makes stale past its limit at the next 3 s scan, while next is
		// still fresh.
		stale.setSendTime(0);
		assertEquals(stale, events.await("overTime"));
		reply("CALL SOTP/2.0 0\nCid: 2\n");
		events.await("receive");
		events.overTimeGate.countDown();
		assertEquals(call, events.await("overTime"));
	}
}
