/*
 * Encrypts and decrypts byte arrays with a password-derived AES key. encrypt draws a fresh IV for
 * each call and puts it in front, desEncrypt splits that IV back off, and both use doFinal to
 * derive the key and set up the cipher.
 */
package net.galvelix.sotp.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;

/**
 * AES/CBC/PKCS5Padding keyed by the SHA-256 of the session password. The 16-byte random IV goes
 * in front of the ciphertext.
 */
public class AESEncrypt {
	private static final int IV_LEN = 16;

	public static byte[] encrypt(byte[] data, String pwd) {
		byte[] iv = new byte[IV_LEN];
		new SecureRandom().nextBytes(iv);
		return ByteUtils.addBytes(iv, doFinal(Cipher.ENCRYPT_MODE, pwd, iv, data));
	}

	/**
	 * 解密
	 */
	public static byte[] desEncrypt(byte[] data, String pwd) {
		// Expects encrypt's layout; input under 16 bytes gives a short IV, so init fails.
		return doFinal(Cipher.DECRYPT_MODE, pwd, ArrayUtils.subarray(data, 0, IV_LEN),
				ArrayUtils.subarray(data, IV_LEN, data.length));
	}

	private static byte[] doFinal(int mode, String pwd, byte[] iv, byte[] data) {
		try {
			// SHA-256 yields 32 bytes, so this is AES-256, and the same password always gives the
			// same key.
			byte[] key = MessageDigest.getInstance("SHA-256").digest(pwd.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// A wrong password or corrupt data surfaces here as an unchecked exception.
			throw new IllegalStateException("AES error", e);
		}
	}
}
