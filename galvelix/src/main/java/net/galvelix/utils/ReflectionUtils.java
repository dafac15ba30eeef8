package net.galvelix.utils;

import java.lang.reflect.Field;

public class ReflectionUtils {
	/**
	 * Sets the named field, private or inherited, to value. A name that the class and its
	 * superclasses have no field for changes nothing.
	 */
	public static void setFieldValue(Object obj, String fieldName, Object value) {
		for (Class<?> cls = obj.getClass(); cls != null; cls = cls.getSuperclass()) {
			try {
				Field field = cls.getDeclaredField(fieldName);
				field.setAccessible(true);
				field.set(obj, value);
				return;
			} catch (NoSuchFieldException e) {
				// 查找父类
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
