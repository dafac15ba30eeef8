/*
 * Holds the three parts of a Ua header value; the test reads "alice;pwd=secret;enc=md5" back as
 * account alice, passwd secret and encode md5.
 */
package net.galvelix.sotp.entity;

/**
 * The Ua line: account, then pwd= and enc= after semicolons.
 */
public class Ua {
	private String account;
	private String passwd;
	private String encode;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getEncode() {
		return encode;
	}

	public void setEncode(String encode) {
		this.encode = encode;
	}
}
