/*
 * Checks that SendData.toBytes reads back through EntityUtils.getResponse with every Pv type, a
 * file and a Ua. It also checks that a short packet cuts a Pv, that getObject and ObjectToString
 * behave as expected, and the DateCurUtils date checks.
 */
package net.galvelix.sotp.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.galvelix.utils.DateCurUtils;

import org.junit.Test;

public class EntityUtilsTest {
	/**
	 * Puts age on a superclass, so getObject must also set inherited private fields.
	 */
	public static class Base {
		private int age;
	}

	public static class Person extends Base {
		private String user_id;
	}

	@Test
	public void sendDataReadsBackWithEveryPvTypeFileAndUa() {
		SendData data = new SendData();
		data.setHeadType("CALL");
		data.setNack(1);
		data.setSeq(12);
		data.putParam("Cid", "4");
		data.putParam("Ua", "alice;pwd=secret;enc=md5");
		// The '\n' bytes show that payloads are read by length, not split at line breaks, and 1L
		// << 40 needs a long.
		Object[] values = { "中文", 42, 1L << 40, 2.5, true, new byte[] { 0, '\n', 5 } };
		for (Object value : values)
			data.addPv(new PvParam("p", value));
		data.setFile(new AtFile("a.bin", 10, 4, 2, new byte[] { 1, '\n', 3, 4 }));

		Response res = EntityUtils.getResponse(data.toBytes());
		assertEquals("CALL", res.getHeadType());
		assertEquals("SOTP/2.0", res.getHeadVersion());
		assertEquals(12, res.getSeq());
		assertEquals(1, res.getNack());
		assertEquals("4", res.getParams().get("Cid"));
		assertEquals(values.length, res.getPvs().size());
		// The byte[] value is checked apart from the rest, since assertEquals compares arrays by
		// identity.
		for (int i = 0; i < values.length - 1; i++)
			assertEquals(values[i], res.getPvs().get(i).getParamValue());
		assertArrayEquals((byte[]) values[5], (byte[]) res.getPvs().get(5).getParamValue());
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
	public void pvLongerThanThePacketIsCut() {
		// pl says 10, but only 3 bytes follow, so the value is cut to what remains.
		Response res = EntityUtils.getResponse("CALL SOTP/2.0 0\nPv: s;pt=string;pl=10\nabc".getBytes());
		assertEquals("abc", res.getPvs().get(0).getParamValue());
	}

	@Test
	public void getObjectFillsFieldsFromPvNames() {
		Response res = new Response();
		res.addPv(new PvParam("user-id", "u7"));
		res.addPv(new PvParam("age", 30));
		res.addPv(new PvParam("unknown", 1));
		Person person = EntityUtils.getObject(res, Person.class);
		assertEquals("u7", person.user_id);
		assertEquals(30, ((Base) person).age);
		// Only Person's own field is listed, so the inherited age is absent. An object with no
		// fields gives "{}".
		assertEquals("{\"user_id\":\"u7\"}", EntityUtils.ObjectToString(person));
		assertEquals("{}", EntityUtils.ObjectToString(new Object()));
	}

	@Test
	public void currentDateIsTodayInIsoForm() {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertEquals(today, DateCurUtils.getCurrentDate());
		assertTrue(DateCurUtils.isCurDate(today));
		assertFalse(DateCurUtils.isCurDate("2000-01-01"));
		// A blank string does not count as the current date.
		assertFalse(DateCurUtils.isCurDate(" "));
	}
}
