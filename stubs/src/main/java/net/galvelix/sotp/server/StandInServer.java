/*
 * Stand-in SOTP/2.0 server over UDP, for trying the two clients without the real server. It is
 * written from what the clients send and read, on the JDK alone, and serves one API: every CALL
 * is echoed back. Run it with: java StandInServer.java [port], on 127.0.0.1 (port 9000 by default).
 */
package net.galvelix.sotp.server;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {
	/** A parsed packet: head type, plain "Name: value" lines, the Ssl and Sd blocks, and the raw Pv and At blocks. */
	static class Packet {
		String type;
		Map<String, String> fields = new HashMap<String, String>();
		Map<String, byte[]> blocks = new HashMap<String, byte[]>();
		ByteArrayOutputStream echo = new ByteArrayOutputStream();
	}

	private final DatagramSocket socket;
	/** Sid to the session's AES password; "" for a session without encryption. */
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final AtomicInteger seq = new AtomicInteger();
	private final SecureRandom random = new SecureRandom();

	StandInServer(DatagramSocket socket) {
		this.socket = socket;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
		StandInServer server = new StandInServer(new DatagramSocket(port, InetAddress.getByName("127.0.0.1")));
		System.out.println("SOTP/2.0 stand-in server on 127.0.0.1:" + port);
		DatagramPacket packet = new DatagramPacket(new byte[65507], 65507);
		while (true) {
			server.socket.receive(packet);
			try {
				server.handle(Arrays.copyOf(packet.getData(), packet.getLength()), packet.getSocketAddress());
			} catch (Exception e) {
				System.out.println("bad packet from " + packet.getSocketAddress() + ": " + e);
			}
		}
	}

	/** Reads the lines of data into p; Ssl, Sd, Pv and At lines are followed by as many raw bytes as they give. */
	static Packet parse(byte[] data, Packet p) {
		int pos = 0;
		while (pos < data.length) {
			int start = pos;
			while (pos < data.length && data[pos] != '\n')
				pos++;
			String line = new String(data, start, pos - start, StandardCharsets.UTF_8);
			pos++;
			if (p.type == null) {
				p.type = line.split(" ")[0];
				continue;
			}
			int colon = line.indexOf(": ");
			if (colon < 0)
				continue;
			String name = line.substring(0, colon), value = line.substring(colon + 2);
			boolean raw = name.equals("Pv") || name.equals("At");
			if (!raw && !name.equals("Ssl") && !name.equals("Sd")) {
				p.fields.put(name, value);
				continue;
			}
			int end = Math.min(data.length, pos + Integer.parseInt(value.substring(value.lastIndexOf('=') + 1)));
			if (raw)
				p.echo.write(data, start, Math.min(data.length, end + 1) - start);
			else
				p.blocks.put(name, Arrays.copyOfRange(data, pos, end));
			pos = end + 1;
		}
		return p;
	}

	void handle(byte[] data, SocketAddress from) throws Exception {
		Packet p = parse(data, new Packet());
		String sid = p.fields.get("Sid");
		String pwd = sid == null ? null : sessions.get(sid);
		if (p.blocks.containsKey("Sd") && pwd != null && !pwd.isEmpty())
			parse(aes(Cipher.DECRYPT_MODE, pwd, p.blocks.get("Sd")), p);
		if ("1".equals(p.fields.get("NAck")))
			send(from, ("ACK SOTP/2.0\nSeq: " + p.fields.get("Seq") + "\n").getBytes());
		System.out.println(p.type + " from " + from + (sid == null ? "" : ", Sid " + sid));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (p.fields.containsKey("Cid"))
			body.write(("Cid: " + p.fields.get("Cid") + "\n").getBytes());
		if ("OPEN".equals(p.type)) {
			sid = UUID.randomUUID().toString().replace("-", "");
			pwd = "";
			body.write(("Sid: " + sid + "\n").getBytes());
			byte[] ssl = p.blocks.get("Ssl");
			if (ssl != null) {
				byte[] secret = new byte[16];
				random.nextBytes(secret);
				pwd = Base64.getEncoder().encodeToString(secret);
				Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
						.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(ssl))));
				body.write(sdBlock(rsa.doFinal(pwd.getBytes())));
			}
			sessions.put(sid, pwd);
			reply(from, "OPEN SOTP/2.0 0", null, "", body);
		} else if ("CALL".equals(p.type) && pwd != null) {
			if (p.fields.containsKey("Api"))
				body.write(("Api: " + p.fields.get("Api") + "\n").getBytes());
			p.echo.writeTo(body);
			reply(from, "CALL SOTP/2.0 0", sid, pwd, body);
		} else if (("CALL".equals(p.type) || "ACTIVE".equals(p.type)) && pwd == null) {
			reply(from, p.type + " SOTP/2.0 -103", null, "", body);
		} else if ("ACTIVE".equals(p.type)) {
			body.write(("Sid: " + sid + "\n").getBytes());
			reply(from, "ACTIVE SOTP/2.0 0", null, "", body);
		} else if ("CLOSE".equals(p.type)) {
			sessions.remove(sid);
			body.write(("Sid: " + sid + "\n").getBytes());
			reply(from, "CLOSE SOTP/2.0 0", null, "", body);
		}
	}

	/** The head line, Sid in clear, then Seq, NAck 1 and body: in clear, or inside Sd when the session has a password. */
	private void reply(SocketAddress to, String head, String sid, String pwd, ByteArrayOutputStream body) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write((head + "\n" + (sid == null ? "" : "Sid: " + sid + "\n")).getBytes());
		byte[] rest = concat(("Seq: " + seq.incrementAndGet() + "\nNAck: 1\n").getBytes(), body.toByteArray());
		out.write(pwd.isEmpty() ? rest : sdBlock(aes(Cipher.ENCRYPT_MODE, pwd, rest)));
		send(to, out.toByteArray());
	}

	private void send(SocketAddress to, byte[] bytes) throws Exception {
		socket.send(new DatagramPacket(bytes, bytes.length, to));
	}

	private static byte[] sdBlock(byte[] sd) {
		return concat(("Sd: " + sd.length + "\n").getBytes(), sd, new byte[] { '\n' });
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	/** AES/CBC/PKCS5Padding keyed by the SHA-256 of pwd, with a 16-byte IV in front of the ciphertext. */
	private byte[] aes(int mode, String pwd, byte[] data) throws Exception {
		byte[] iv = new byte[16];
		if (mode == Cipher.ENCRYPT_MODE)
			random.nextBytes(iv);
		else
			iv = Arrays.copyOf(data, 16);
		byte[] key = MessageDigest.getInstance("SHA-256").digest(pwd.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		if (mode == Cipher.ENCRYPT_MODE)
			return concat(iv, cipher.doFinal(data));
		return cipher.doFinal(data, 16, data.length - 16);
	}
}
