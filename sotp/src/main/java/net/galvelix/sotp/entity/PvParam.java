/*
 * Encodes one typed value for a Pv line. The constructor picks a type tag from the runtime class
 * of the value and records its payload length. toBytes then writes name;pt=type;pl=length, a
 * newline and the payload. Byte arrays go out raw; every other value goes out as the UTF-8 text of
 * String.valueOf.
 */
package net.galvelix.sotp.entity;

import java.io.UnsupportedEncodingException;

import net.galvelix.sotp.constants.SOTPConstants;
import net.galvelix.sotp.utils.ByteUtils;

public class PvParam {
	private byte[] paramName ;
	private byte[] paramType;
	private int  paramLength;
	private Object paramValue; 
	public static final byte[] PT_FORM = "pt=".getBytes();
	public static final byte[] PL_FORM = "pl=".getBytes();
	//byte[]--stream
	public static final byte[] TYPE_STRING = "string".getBytes();
	public static final byte[] TYPE_INT = "int".getBytes();
	public static final byte[] TYPE_DOUBLE = "double".getBytes();
	public static final byte[] TYPE_FLOAT = "float".getBytes();
	public static final byte[] TYPE_STREAM = "stream".getBytes();
	
	public static final byte[] TYPE_BOOLEAN = "Boolean".getBytes();

	public static final byte[] TYPE_BIGINT = "bigint".getBytes();

	/**
	 * Values of any other class, null included, match no branch and leave paramType null and
	 * paramLength 0.
	 */
	public PvParam(byte[] paramName,Object paramValue){
		this.paramName=paramName;
		if(paramValue instanceof String){
			try {
				// The length counts UTF-8 bytes rather than characters, so it matches the payload
				// toBytes writes: "中" gives 3.
				paramLength=((String)paramValue).getBytes("utf-8").length;
			} catch (UnsupportedEncodingException e) {
				paramLength=((String)paramValue).length();
			}
			this.paramType = TYPE_STRING;
		}else if(paramValue instanceof byte[]){
			this.paramLength=((byte[])paramValue).length;
			this.paramType = TYPE_STREAM;
		}
		else if(paramValue instanceof Integer||
				paramValue instanceof Long || 
				paramValue instanceof Boolean || 
				paramValue instanceof Double || paramValue instanceof Float){
			// The decimal text of these types is ASCII, so its character count equals its byte
			// count: 42 gives 2, true gives 4, 1.5 gives 3.
			this.paramLength = String.valueOf(paramValue).length();
			if(paramValue instanceof Integer){
				this.paramType = TYPE_INT;
			}else if(paramValue instanceof Long){
				this.paramType = TYPE_BIGINT;
			}else if(paramValue instanceof Boolean){
				this.paramType = TYPE_BOOLEAN;
			}else if(paramValue instanceof Double){
				this.paramType = TYPE_DOUBLE;
			}else if(paramValue instanceof Float){
				this.paramType = TYPE_FLOAT;
			}
			
		}
		
		this.paramValue=paramValue;
	}
	
	/**
	 * The name is encoded with the platform default charset.
	 */
	public PvParam(String paramName,Object paramValue){
		this(paramName.getBytes(), paramValue);
	}
	
	public byte[] getParamName() {
		return paramName;
	}
	public Object getParamValue() {
		return paramValue;
	}
	public byte[] getParamType() {
		return paramType;
	}
	
	/**
	 * Example: new PvParam("id", 42) gives "id;pt=int;pl=2\n42". No trailing newline is added
	 * here; SendData appends one after each Pv line.
	 */
	public byte[] toBytes(){
		if(paramValue instanceof byte[]){
			return ByteUtils.addBytes(paramName,SOTPConstants.SEMI_COLON,
					PT_FORM,paramType,SOTPConstants.SEMI_COLON,PL_FORM,
					String.valueOf(paramLength).getBytes(),
					SOTPConstants.ENTER,(byte[]) paramValue);
		}else{
			byte[] byteParamValue=null;
			try {
				// UTF-8 here matches the byte count taken in the constructor, so pl equals the
				// payload size.
				byteParamValue = String.valueOf(paramValue).getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {
				byteParamValue = String.valueOf(paramValue).getBytes();
			}
			return ByteUtils.addBytes(paramName,SOTPConstants.SEMI_COLON,PT_FORM,paramType,SOTPConstants.SEMI_COLON,PL_FORM,String.valueOf(paramLength).getBytes(),SOTPConstants.ENTER,byteParamValue);
		}
	}

	public String toString(){
		return new String(toBytes());
	}
	
}
