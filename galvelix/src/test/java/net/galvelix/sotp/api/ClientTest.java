/*
 * Plays the server side of a Client by hand over UDP on loopback. start binds the peer on a free
 * port and runs the Client on a daemon thread aimed at it. Every callback the Client makes is
 * recorded by a dynamic proxy into events as its method name and first argument. receive stores
 * the sender's address so that reply can answer it, and await reads events in order. The tests
 * cover routing of replies, dropping of repeats, resending until ACK, call timeouts and network
 * errors.
 */
package net.galvelix.sotp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;

import org.junit.After;
import org.junit.Test;

/**
 * Runs a Client against a UDP peer on 127.0.0.1 that the test plays by hand.
 */
public class ClientTest {
	/**
	 * Each entry is {callback name, first argument or null}. It is filled on the Client's threads
	 * and drained by await and by the direct polls in the tests.
	 */
	private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
	private DatagramSocket peer;
	/**
	 * Set by the last receive, so reply needs at least one receive before it.
	 */
	private SocketAddress clientAddr;
	private Client client;
	/** While set, overTime holds the timeout thread until it opens. */
	private volatile CountDownLatch overTimeGate;

	@After
	public void tearDown() {
		// Every test creates client through client(...), so it is never null here.
		client.close();
		if (peer != null)
			peer.close();
	}

	private Client client(String addr) {
		client = new Client(addr);
		client.registerCallback((ClientCallBack) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ClientCallBack.class }, (proxy, method, args) -> {
					events.add(new Object[] { method.getName(), args == null ? null : args[0] });
					// Holds whichever thread calls overTime, for up to 40 s, until the test counts
					// the gate down.
					if (method.getName().equals("overTime") && overTimeGate != null)
						overTimeGate.await(40, TimeUnit.SECONDS);
					return null;
				}));
		return client;
	}

	private void start() throws Exception {
		// Port 0 lets the system pick a free port.
		peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(client("127.0.0.1:" + peer.getLocalPort()));
		thread.setDaemon(true);
		thread.start();
	}

	private static SendData request(String type, String cid) {
		SendData data = new SendData();
		data.setHeadType(type);
		data.putParam("Cid", cid);
		return data;
	}

	private String receive(int timeout) throws Exception {
		// 65507 bytes is the largest UDP payload over IPv4, so no datagram is cut short.
		DatagramPacket packet = new DatagramPacket(new byte[65507], 65507);
		peer.setSoTimeout(timeout);
		try {
			peer.receive(packet);
		} catch (SocketTimeoutException e) {
			// null means nothing arrived in time, which the tests use to assert silence.
			return null;
		}
		clientAddr = packet.getSocketAddress();
		return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
	}

	private void reply(String text) throws Exception {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		peer.send(new DatagramPacket(bytes, bytes.length, clientAddr));
	}

	/** The argument of the first call of the named callback within 40 s; other calls are passed. */
	private Object await(String callback) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 40000;
		Object[] event;
		// Once the deadline passes the wait is zero or negative, poll returns null and the loop
		// ends. Events that do not match are consumed, so a later await cannot see them.
		while ((event = events.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (event[0].equals(callback))
				return event[1];
		}
		fail(callback + " never came");
		return null;
	}

	@Test
	public void repliesReachTheirCallbacksAndRepeatsAreDropped() throws Exception {
		start();
		client.send(request("OPEN", "1"));
		assertTrue(receive(10000).startsWith("OPEN SOTP/2.0\n"));
		// Status 0 follows the version, and the Cid 1 ties the reply to the OPEN above, which
		// reaches openSession.
		reply("OPEN SOTP/2.0 0\nCid: 1\nSid: s-42\n");
		assertEquals("s-42", ((Response) await("openSession")).getParams().get("Sid"));

		SendData call = request("CALL", "2");
		call.putParam("Sid", "s-42");
		client.send(call);
		assertTrue(receive(10000).contains("Sid: s-42\n"));
		// Seq 7 with NAck 1 asks for an ACK. pl counts bytes, so "中" is 3 UTF-8 bytes and "42" is
		// 2, and pt=int reads it back as the Integer 42.
		String callReply = "CALL SOTP/2.0 0\nSeq: 7\nNAck: 1\nCid: 2\nPv: name;pt=string;pl=3\n中\nPv: n;pt=int;pl=2\n42\n";
		reply(callReply);
		Response res = (Response) await("receive");
		assertEquals("中", res.getPvs().get(0).getParamValue());
		assertEquals(42, res.getPvs().get(1).getParamValue());
		assertEquals("ACK SOTP/2.0\nSeq: 7\n", receive(10000));
		// The same Seq again is still ACKed. The loop below waits for 1 s of silence to show that
		// receive was not called a second time.
		reply(callReply);
		assertEquals("ACK SOTP/2.0\nSeq: 7\n", receive(10000));
		Object[] event;
		while ((event = events.poll(1, TimeUnit.SECONDS)) != null)
			assertTrue("repeat reached the callback", !"receive".equals(event[0]));

		// In this test -101 goes to onError, while -100 still goes to receive.
		reply("CALL SOTP/2.0 -101\nCid: 3\n");
		assertEquals(-101, ((Response) await("onError")).getCode());
		reply("CALL SOTP/2.0 -100\nCid: 4\n");
		assertEquals(-100, ((Response) await("receive")).getCode());
		reply("ACTIVE SOTP/2.0 0\nCid: 1\nSid: s-42\n");
		assertEquals("ACTIVE", ((Response) await("activeSession")).getHeadType());
		reply("CLOSE SOTP/2.0 0\nCid: 5\nSid: s-42\n");
		assertEquals("CLOSE", ((Response) await("closeSession")).getHeadType());
	}

	@Test
	public void unackedSendComesAgainUntilAcked() throws Exception {
		start();
		SendData open = request("OPEN", "1");
		// NAck 1 with Seq 5 keeps the packet for resending until an ACK with Seq 5 arrives.
		open.setNack(1);
		open.setSeq(5);
		long sent = System.currentTimeMillis();
		client.send(open);
		String first = receive(10000);
		assertTrue(first.contains("Seq: 5\nNAck: 1\n"));
		assertEquals(first, receive(10000));
		// The second copy comes at least 2.5 s after the first send.
		assertTrue(System.currentTimeMillis() - sent >= 2500);
		reply("ACK SOTP/2.0\nSeq: 5\n");
		// After the ACK, no further copy arrives within 5 s.
		assertNull(receive(5000));
	}

	@Test
	public void callWithoutReplyTimesOut() throws Exception {
		start();
		SendData call = request("CALL", "9");
		client.send(call);
		// Consumes the datagram for call 9, which stays unanswered.
		receive(10000);

		// A reply removes "2" while the timeout thread is held in overTime for "1", the key
		// before it; the thread must go on and still time out the call above.
		overTimeGate = new CountDownLatch(1);
		SendData stale = request("CALL", "1");
		client.send(request("CALL", "2"));
		client.send(stale);
		// A send time of 0 makes stale overdue at once, so overTime reports it first while call 9
		// is still waiting.
		stale.setSendTime(0);
		assertSame(stale, await("overTime"));
		reply("CALL SOTP/2.0 0\nCid: 2\n");
		await("receive");
		overTimeGate.countDown();
		assertSame(call, await("overTime"));
	}

	@Test
	public void readErrorsThatGoOnReachNoNetworkAgain() throws Exception {
		// Binding and then closing a socket leaves a loopback port with nothing listening on it.
		DatagramSocket closed = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int port = closed.getLocalPort();
		closed.close();
		Thread thread = new Thread(client("127.0.0.1:" + port));
		thread.setDaemon(true);
		thread.start();
		int reports = 0;
		// Sends every 1.2 s until noNetwork has been reported twice, and fails after 40 s.
		for (long deadline = System.currentTimeMillis() + 40000; reports < 2; Thread.sleep(1200)) {
			if (System.currentTimeMillis() > deadline)
				fail("noNetwork came " + reports + " times");
			client.send(request("OPEN", "1"));
			for (Object[] event; (event = events.poll()) != null;)
				reports += "noNetwork".equals(event[0]) ? 1 : 0;
		}
	}

	@Test
	public void addressWithoutPortReachesNoNetwork() throws Exception {
		// run is called on the test thread, so it must return by itself for await to be reached.
		client("127.0.0.1").run();
		await("noNetwork");
	}
}
