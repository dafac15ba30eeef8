/*
 * Converts between SOTP wire bytes and objects. getResponse walks a received byte array line by
 * line and fills a Response with the header, Seq, NAck, plain key/value params, typed Pv values,
 * an At attachment and Ua credentials. getObject then copies the Pv values onto a fresh instance,
 * and ObjectToString renders an object's fields as JSON-like text. The Pv and At branches read
 * exactly the number of raw bytes their headers declare, so they depend on the layout SendData and
 * PvParam produce.
 */
package net.galvelix.sotp.entity;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import net.galvelix.utils.ByteUtils;
import net.galvelix.utils.ReflectionUtils;

import org.apache.commons.lang.StringUtils;

public class EntityUtils {
	/**
	 * Only fields declared on the object's own class are read, and only primitives, their boxed
	 * types and String; other field types are skipped. A null object prints and returns a fixed
	 * message instead of JSON.
	 */
	public static String ObjectToString(Object obj) {
		if (obj == null) {
			System.out.println("对象为空");
			return "对象为空";
		}
		// 获取字段值并转换json
		String jsonStr = "{";

		Class<?> clazz = obj.getClass();
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {

			field.setAccessible(true);
			try {

				if (field.getType() == long.class) {
					jsonStr += "\"" + field.getName() + "\":" + field.getLong(obj) + ",\n";
				} else if (field.getType() == double.class) {
					jsonStr += "\"" + field.getName() + "\":" + field.getDouble(obj) + ",\n";
				} else if (field.getType() == float.class) {
					jsonStr += "\"" + field.getName() + "\":" + field.getFloat(obj) + ",\n";
				} else if (field.getType() == int.class) {
					jsonStr += "\"" + field.getName() + "\":" + field.getInt(obj) + ",\n";
				} else if (field.getType() == boolean.class) {
					jsonStr += "\"" + field.getName() + "\":" + field.getBoolean(obj) + ",\n";
				} else if (field.getType() == Integer.class || field.getType() == Boolean.class
						|| field.getType() == Double.class || field.getType() == Float.class
						|| field.getType() == Long.class) {
					jsonStr += "\"" + field.getName() + "\":" + field.get(obj) + ",\n";
				} else if (field.getType() == String.class) {
					jsonStr += "\"" + field.getName() + "\":\"" + field.get(obj) + "\",\n";
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		// This strips the trailing ",\n" left by the last field. With no matching fields the
		// string is just "{", so the max keeps it and the result is "{}".
		jsonStr = jsonStr.substring(0, Math.max(1, jsonStr.length() - 2));
		jsonStr += "}";

		return jsonStr;
	}
	/**
	 * 由响应中的Pv参数构造对象
	 */
	public static<T> T getObject(Response res,Class<T> cls) {
		// Needs a no-argument constructor; on an instantiation or access error the method returns
		// null. Hyphens in Pv names become underscores, so "user-id" targets user_id.
		try {
			T entity = cls.newInstance();
			List<PvParam> pvs = res.getPvs();
			for(PvParam pv:pvs) {
				ReflectionUtils.setFieldValue(entity, pv.getParamName().replaceAll("-", "_"),pv.getParamValue());
			}
			return entity;
		} catch (InstantiationException e) {
			return null;
		} catch (IllegalAccessException e) {
			return null;
		}
	}
	
	public static Response getResponse(byte[] data) {
		Response response = new Response();
		if(data ==  null)
			return response;
		// index marks where the current line starts. A line is handled only when its newline is
		// found, so bytes after the final newline are ignored.
		int index = 0;
		for(int i=0 ;i < data.length;i++) {
			if(data[i] == "\n".getBytes()[0]) {
				byte[] lineData = Arrays.copyOfRange(data, index, i);
				// The first line is the header, split on spaces into type, version and an optional
				// numeric code; it needs at least two tokens.
				if(index == 0) {
					List<byte[]> topLines = ByteUtils.split(lineData, " ");
					response.setHeadType(new String(topLines.get(0)));
					response.setHeadVersion(new String(topLines.get(1)));
					if(topLines.size()>2) 
						response.setCode(Integer.valueOf(new String(topLines.get(2))));
				}else {
					// NAck and Seq take the integer after the first space, e.g. "Seq: 12" gives
					// 12.
					if(ByteUtils.startWith(lineData, "NAck")) {
						for(int k = 0;k<lineData.length;k++) {
							if(lineData[k] == " ".getBytes()[0]) {
								response.setNack(Integer.valueOf(new String(Arrays.copyOfRange(lineData, k+1, lineData.length))));
								break;
							}
						}
					}else if(ByteUtils.startWith(lineData, "Seq")) {
						for(int k = 0;k<lineData.length;k++) {
							if(lineData[k] == " ".getBytes()[0]) {
								response.setSeq(Integer.valueOf(new String(Arrays.copyOfRange(lineData, k+1, lineData.length))));
								break;
							}
						}
					}else if(ByteUtils.startWith(lineData, "Pv")) {
						List<byte[]> lines = ByteUtils.split(lineData, ";");
						String pvName = null;
						String pt = null;
						int pl = 0;
						for(int k=0;k<lines.size();k++) {
							if(ByteUtils.startWith(lines.get(k), "Pv")) {
								pvName = new String(Arrays.copyOfRange(lines.get(k), 4, lines.get(k).length));
							}else if(ByteUtils.startWith(lines.get(k), "pt=")) {
								pt = new String(Arrays.copyOfRange(lines.get(k), 3, lines.get(k).length));
							}else if(ByteUtils.startWith(lines.get(k), "pl=")) {
								pl = Integer.valueOf(new String(Arrays.copyOfRange(lines.get(k), 3, lines.get(k).length)));
							}
						}
						// Offset 4 above strips "Pv: ". The value is the next pl raw bytes: for
						// "Pv: age;pt=int;pl=2\n42\n" with the header newline at i, value is
						// data[i+1..i+3) = "42". i then becomes i+3, the newline written after the
						// value, and index restarts past it.
						pl = boundedLength(pl, data, i+1);
						byte[] value = Arrays.copyOfRange(data, i+1, i+pl+1);
						// A pt outside these types adds no Pv, but its bytes are still skipped.
						if(StringUtils.equals(pt, PvParam.TYPE_DOUBLE)) {
							response.addPv(new PvParam(pvName, Double.valueOf(new String(value))));
						}else if(StringUtils.equals(pt, PvParam.TYPE_INT)) {
							response.addPv(new PvParam(pvName, Integer.valueOf(new String(value))));
						}else if(StringUtils.equals(pt, PvParam.TYPE_BIGINT)) {
							response.addPv(new PvParam(pvName, Long.valueOf(new String(value))));
						}else if(StringUtils.equals(pt, PvParam.TYPE_STREAM)) {
							response.addPv(new PvParam(pvName, value));
						}else if(StringUtils.equals(pt, PvParam.TYPE_STRING)) {
							String utf8Value = "";
							try {
								utf8Value = new String(value,"UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							response.addPv(new PvParam(pvName, utf8Value));
						}else if(StringUtils.equals(pt, PvParam.TYPE_BOOLEAN)) {
							response.addPv(new PvParam(pvName, Boolean.valueOf(new String(value))));
						}
						i = i+pl+1;
					}else if(ByteUtils.startWith(lineData, "At")) {
						List<byte[]> lines = ByteUtils.split(lineData, ";");
						String atName = null;
						int at = 0;
						int ai = 0;
						int al = 0;
						for(int k=0;k<lines.size();k++) {
							if(ByteUtils.startWith(lines.get(k), "At")) {
								atName = new String(Arrays.copyOfRange(lines.get(k), 4, lines.get(k).length));
							}else if(ByteUtils.startWith(lines.get(k), "at=")) {
								at = Integer.valueOf(new String(Arrays.copyOfRange(lines.get(k), 3, lines.get(k).length)));
							}else if(ByteUtils.startWith(lines.get(k), "ai=")) {
								ai = Integer.valueOf(new String(Arrays.copyOfRange(lines.get(k), 3, lines.get(k).length)));
							}else if(ByteUtils.startWith(lines.get(k), "al=")) {
								al = Integer.valueOf(new String(Arrays.copyOfRange(lines.get(k), 3, lines.get(k).length)));
							}
						}
						// As with Pv, the al bytes after the header are the file content; a later
						// At line replaces an earlier file.
						al = boundedLength(al, data, i+1);
						byte[] value = Arrays.copyOfRange(data, i+1, i+al+1);
						response.setFile(new AtFile(atName, at, al, ai, value));
						i = i+al+1;
					}else if(ByteUtils.startWith(lineData, "Ua")) {
						List<byte[]> lines = ByteUtils.split(lineData, ";");
						Ua ua = new Ua();
						// The first segment is the account after "Ua: "; pwd and enc segments drop
						// their first four bytes.
						ua.setAccount(new String(Arrays.copyOfRange(lines.get(0), 4, lines.get(0).length)));
						for(int k=1;k<lines.size();k++) {
							if(ByteUtils.startWith(lines.get(k), "pwd")) {
								ua.setPasswd(new String(Arrays.copyOfRange(lines.get(k), 4, lines.get(k).length)));
							}else if(ByteUtils.startWith(lines.get(k), "enc")) {
								ua.setEncode(new String(Arrays.copyOfRange(lines.get(k), 4, lines.get(k).length)));
							}
						}
						response.setUa(ua);
					}else {
						// Any other line becomes a param split at its first colon, with the value
						// trimmed: "Host: a" maps Host to "a". Lines without a colon are dropped.
						for(int k = 0;k<lineData.length;k++) {
							if(lineData[k] == ": ".getBytes()[0]) {
								response.putParam(new String(Arrays.copyOfRange(lineData, 0, k)), new String(Arrays.copyOfRange(lineData, k+1, lineData.length)).trim());
								break;
							}
						}
					}
				}
				index = i+1;
			}
		}
		return response;
	}

	/**
	 * Clamps a declared length to the bytes left after offset and turns negatives into 0: with 10
	 * bytes, offset 8 and length 5 it returns 2.
	 */
	private static int boundedLength(int length, byte[] data, int offset) {
		if (length < 0)
			return 0;
		return Math.min(length, data.length - offset);
	}
}
