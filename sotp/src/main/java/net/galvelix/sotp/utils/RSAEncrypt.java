package net.galvelix.sotp.utils;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Holds a fresh RSA key pair. The public key goes to the server in the OPEN's Ssl line; the server
 * encrypts the session password under it with RSA/ECB/PKCS1Padding.
 */
public class RSAEncrypt {
	private final KeyPair keyPair;

	public RSAEncrypt() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keyPair = generator.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public RSAPrivateKey getPrivateKey() {
		return (RSAPrivateKey) keyPair.getPrivate();
	}

	public RSAPublicKey getPublicKey() {
		return (RSAPublicKey) keyPair.getPublic();
	}

	/**
	 * A block encrypted under another key throws BadPaddingException.
	 */
	public byte[] decrypt(RSAPrivateKey privateKey, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		return cipher.doFinal(data);
	}

	/**
	 * The key's encoded form (X.509 for a public key) as Base64 text.
	 */
	public static String getKeyString(Key key) {
		return Base64.getEncoder().encodeToString(key.getEncoded());
	}
}
