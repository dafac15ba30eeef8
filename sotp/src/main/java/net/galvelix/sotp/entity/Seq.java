package net.galvelix.sotp.entity;

/*
 * 生成发送序号
 */
public class Seq {
	private static int seq = 0;

	/**
	 * Numbers run from 1 up, since RepeatDataManager reads Seq 0 as none.
	 */
	public static synchronized int get() {
		seq++;
		return seq;
	}
}
