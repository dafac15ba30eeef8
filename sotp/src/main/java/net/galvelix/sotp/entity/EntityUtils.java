/*
 * Maps between objects and protocol data by reflection. ObjectToString writes an object's fields
 * as JSON-like text. The two getObject methods create an instance with the no-arg constructor,
 * then set one field per Pv name or map key through ReflectionUtils.setFieldValue, after changing
 * each dash to an underscore.
 */
package net.galvelix.sotp.entity;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.galvelix.sotp.utils.ReflectionUtils;

public class EntityUtils {
	/**
	 * Only fields declared on the object's own class are listed. Primitives and boxed numbers and
	 * booleans are left unquoted. Every other type is quoted through its toString, so a null
	 * String prints as "null" in quotes.
	 */
	public static String ObjectToString(Object obj) {
		if (obj == null) {
			return "对象为空";
		}
		// Each entry ends in ",\n", so entries after the first start on a new line.
		String jsonStr = "{";
		Class<?> cla = obj.getClass();
		Field[] fields = cla.getDeclaredFields();
		for (Field field : fields) {
			field.setAccessible(true);
			try {
				if (field.getType() == long.class) {
					jsonStr += "\"" + field.getName() + "\":"
							+ field.getLong(obj) + ",\n";
				} else if (field.getType() == double.class) {
					jsonStr += "\"" + field.getName() + "\":"
							+ field.getDouble(obj) + ",\n";
				} else if (field.getType() == float.class) {
					jsonStr += "\"" + field.getName() + "\":"
							+ field.getFloat(obj) + ",\n";
				} else if (field.getType() == int.class) {
					jsonStr += "\"" + field.getName() + "\":"
							+ field.getInt(obj) + ",\n";
				} else if (field.getType() == boolean.class) {
					jsonStr += "\"" + field.getName() + "\":"
							+ field.getBoolean(obj) + ",\n";
				} else if (field.getType() == Integer.class
						|| field.getType() == Boolean.class
						|| field.getType() == Double.class
						|| field.getType() == Float.class
						|| field.getType() == Long.class) {
					jsonStr += "\"" + field.getName() + "\":" + field.get(obj)
							+ ",\n";
				} else if (field.getType() == String.class) {
					jsonStr += "\"" + field.getName() + "\":\""
							+ field.get(obj) + "\",\n";
				} else {
					jsonStr += "\"" + field.getName() + "\":\""
							+ field.get(obj) + "\",\n";
				}
			} catch (IllegalArgumentException e) {
				// A field that fails to read is skipped, and the text goes on.
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		// Drops the last ",\n". Math.max keeps the "{" when no field was written. For example, one
		// field gives {"user_id":"u7",\n, which is cut to {"user_id":"u7" and then closed with
		// "}".
		jsonStr = jsonStr.substring(0, Math.max(1, jsonStr.length() - 2));
		jsonStr += "}";
		return jsonStr;
	}

	public static<T>T getObject(Response res, Class<T> cls) {
		try {
			// Needs an accessible no-arg constructor. Otherwise null is returned instead of an
			// exception.
			T entity = cls.newInstance();
			List<PvParam> pvs = res.getPvs();
			Iterator<PvParam> itPvs = pvs.iterator();
			while (itPvs.hasNext()) {
				PvParam pv = itPvs.next();
				// For example, "user-id" becomes user_id. Pvs are applied in list order.
				ReflectionUtils.setFieldValue(entity,new String(pv.getParamName()).replaceAll("-", "_"), 
						pv.getParamValue());
			}
			return entity;
		} catch (InstantiationException | IllegalAccessException e) {
			return null;
		}
	}
	
	/**
	 * Same as above, but the values are set as the Strings stored in the map.
	 */
	public static<T>T getObject(Map<String, String> map, Class<T> cls) {
		try {
			T entity = cls.newInstance();
			Iterator<String> it = map.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				ReflectionUtils.setFieldValue(entity,key.replaceAll("-", "_"), 
						map.get(key));
			}
			return entity;
		} catch (InstantiationException | IllegalAccessException e) {
			return null;
		}
	}
}
