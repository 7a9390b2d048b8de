package com.minonia.p2p.helpers;

import com.minonia.p2p.common.ILogging;

import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The session cipher shared by the two peers (AES in counter mode), set up from a key and an
 * initialisation vector that the peers agree on. encryptCipher and decryptCipher serve whole
 * messages; the stream methods give each stream its own cipher.
 */
public class Encryption {
	private static final String TRANSFORMATION = "AES/CTR/NoPadding";

	public static Cipher encryptCipher;
	public static Cipher decryptCipher;

	private static SecretKeySpec keySpec;
	private static IvParameterSpec ivSpec;

	public Encryption(byte[] key, byte[] iv) throws GeneralSecurityException {
		keySpec = new SecretKeySpec(key, "AES");
		ivSpec = new IvParameterSpec(iv);
		encryptCipher = newCipher(Cipher.ENCRYPT_MODE);
		decryptCipher = newCipher(Cipher.DECRYPT_MODE);
	}

	private static Cipher newCipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, keySpec, ivSpec);
		return cipher;
	}

	public static InputStream encryptingStream(InputStream is, int bufferSize, long progressInterval, ILogging logger, SNCRCipherInputStream.Callback callback) {
		return cipherStream(Cipher.ENCRYPT_MODE, is, bufferSize, progressInterval, logger, callback);
	}

	public static InputStream decryptingStream(InputStream is, int bufferSize, long progressInterval, ILogging logger, SNCRCipherInputStream.Callback callback) {
		return cipherStream(Cipher.DECRYPT_MODE, is, bufferSize, progressInterval, logger, callback);
	}

	private static InputStream cipherStream(int mode, InputStream is, int bufferSize, long progressInterval, ILogging logger, SNCRCipherInputStream.Callback callback) {
		if (keySpec == null) {
			throw new IllegalStateException("no session key");
		}
		try {
			return new SNCRCipherInputStream(is, newCipher(mode), bufferSize, progressInterval, logger, callback);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
