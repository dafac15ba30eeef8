/*
 * Hands out rising call ids from one synchronized counter, returning 0 once it hits 4294967295.
 */
package net.galvelix.sotp.utils;

/*
 * 生成context id
 */
public class CallId {
	private static long cid=0;
	public static synchronized long generate(){
		if(cid>=4294967295l){
			return 0;
		}
		cid++;
		return cid;
	}
}
