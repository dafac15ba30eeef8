/*
 * Wraps one named value, infers its wire type and byte length from the Java type, and writes it as
 * "name;pt=type;pl=length", a newline and the value, the layout getResponse reads back.
 */
package net.galvelix.sotp.entity;

import java.io.UnsupportedEncodingException;

import net.galvelix.utils.ByteUtils;

/**
 * 
 * @Description:参数值
 */
public class PvParam {
	public static final String PT_FORM = "pt=";
	public static final String PL_FORM = "pl=";
	private String paramName;
	private String paramType;
	private int paramLength;
	private Object paramValue;
	// 指定参数值类型
	public static final String TYPE_STRING = "string";
	public static final String TYPE_INT = "int";
	public static final String TYPE_DOUBLE = "double";
	public static final String TYPE_STREAM = "stream";
	public static final String TYPE_BOOLEAN = "Boolean";
	public static final String TYPE_BIGINT = "bigint";
	
	/**
	 * A String's length is counted in UTF-8 bytes, so "é" gives 2. Integer, Long, Boolean and
	 * Double use the length of their decimal text, so 42 gives 2. Any other value type leaves the
	 * type null and the length 0.
	 */
	public PvParam(String paramName,Object paramValue) {
		this.paramName = paramName;
		if(paramValue instanceof String) {
			try {
				paramLength = ((String)paramValue).getBytes("utf-8").length;
			} catch (UnsupportedEncodingException e) {
				paramLength = ((String)paramValue).length();
			}
			paramType = TYPE_STRING;
		}else if(paramValue instanceof byte[]) {
			paramLength = ((byte[])paramValue).length;
			paramType = TYPE_STREAM;
		}else if(paramValue instanceof Integer||paramValue instanceof Long||paramValue instanceof Boolean||paramValue instanceof Double) {
			paramLength = String.valueOf(paramValue).length();
			if(paramValue instanceof Integer) {
				paramType = TYPE_INT;
			}else if(paramValue instanceof Long) {
				paramType = TYPE_BIGINT;
			}else if(paramValue instanceof Boolean) {
				paramType = TYPE_BOOLEAN;
			}else if(paramValue instanceof Double) {
				paramType = TYPE_DOUBLE;
			}
		}
		
		this.paramValue = paramValue;
	}

	public String getParamName() {
		return paramName;
	}

	public Object getParamValue() {
		return paramValue;
	}

	public String getParamType() {
		return paramType;
	}
	
	public byte[] toBytes() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(paramName).append(";").append(PT_FORM).append(paramType).append(";").append(PL_FORM).append(paramLength);
		stringBuilder.append("\n");
		// A stream is appended as raw bytes after a header in the platform default charset. Every
		// other value is appended as text and the whole line is encoded as UTF-8, matching the
		// byte count from the constructor.
		if(paramValue instanceof byte[]) {
			return ByteUtils.addBytes(stringBuilder.toString().getBytes(),(byte[])paramValue);
		}
		stringBuilder.append(paramValue);
		try {
			return stringBuilder.toString().getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			return stringBuilder.toString().getBytes();
		}
	}
	
	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(paramName).append(";").append(PT_FORM).append(paramType).append(";").append(PL_FORM).append(paramLength);
		stringBuilder.append("\n");
		// Same layout as toBytes, but as text.
		stringBuilder.append(paramValue);
		return stringBuilder.toString();
	}
	
}
