/*
 * Checks that a SendData with head, NAck, Seq, params, a Ua line, typed Pv values and a file part
 * comes back equal after the client's receive parser reads its bytes. It also checks that
 * getObject fills a field declared on the subclass and an inherited one, both from Pv params and
 * from a map.
 */
package net.galvelix.sotp.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Collections;

import net.galvelix.sotp.api.Client;
import net.galvelix.sotp.constants.SOTPConstants;

import org.junit.Test;

public class EntityUtilsTest {
	public static class Base {
		private int age;
	}

	public static class Person extends Base {
		private String user_id;
	}

	@Test
	public void sendDataReadsBackThroughTheClientsParser() {
		SendData data = new SendData();
		data.setHeadType(SOTPConstants.CALL);
		data.setNack(1);
		data.setSeq(12);
		data.putParam(SOTPConstants.CID, "4");
		data.putParam(SOTPConstants.UA, "alice;pwd=secret;enc=md5");
		// The values include an empty string, multibyte UTF-8 text, a long beyond int range and a
		// byte stream. The '\n' inside the stream and the file bytes would end a header line, so
		// these payloads must be read by their declared length.
		Object[] values = { "", 0.5f, "中文", 42, 1L << 40, 2.5, true, new byte[] { 0, '\n', 5 } };
		for (Object value : values)
			data.addPv(new PvParam("p", value));
		data.setFile(new AtFile("a.bin", 10, 4, 2, new byte[] { 1, '\n', 3, 4 }));

		// The client is only built to reach its inner ReceiveDataDeal; no thread is started.
		Response res = new Client("127.0.0.1", 1).new ReceiveDataDeal(null).getResponse(data.toBytes());
		assertEquals("CALL", res.getHeadType());
		assertEquals(12, res.getSeq());
		assertEquals(1, res.getNack());
		assertEquals("4", res.getParam(SOTPConstants.CID_STR));
		assertEquals(values.length, res.getPvs().size());
		// The last value is a byte array, whose equals compares identity, so assertArrayEquals
		// checks it below.
		for (int i = 0; i < values.length - 1; i++)
			assertEquals(values[i], res.getPvs().get(i).getParamValue());
		assertArrayEquals((byte[]) values[7], (byte[]) res.getPvs().get(7).getParamValue());
		AtFile file = res.getFile();
		assertEquals("a.bin", file.getFileName());
		assertEquals(10, file.getTotalLength());
		assertEquals(4, file.getCurrentLength());
		assertEquals(2, file.getOrderLength());
		assertArrayEquals(new byte[] { 1, '\n', 3, 4 }, file.getFileBytes());
		assertEquals("alice", res.getUa().getAccount());
		assertEquals("secret", res.getUa().getPasswd());
		assertEquals("md5", res.getUa().getEncode());
	}

	@Test
	public void getObjectFillsFieldsFromPvsAndFromAMap() {
		Response res = new Response();
		res.addPv(new PvParam("user-id", "u7"));
		res.addPv(new PvParam("age", 30));
		// A name with no matching field must not stop the other fields from being set.
		res.addPv(new PvParam("unknown", 1));
		Person person = EntityUtils.getObject(res, Person.class);
		assertEquals("u7", person.user_id);
		assertEquals(30, ((Base) person).age);

		assertEquals("u8", EntityUtils.getObject(Collections.singletonMap("user-id", "u8"), Person.class).user_id);
	}
}
