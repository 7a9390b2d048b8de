package com.vallevel.tools.encryption;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish on single 64-bit blocks (Electronic Code Book), through the platform's "Blowfish"
 * cipher; BlowfishCBC chains the blocks.
 */
public class BlowfishECB {

	private final Cipher encryptCipher;
	private final Cipher decryptCipher;

	public BlowfishECB(byte[] key) {
		try {
			SecretKeySpec keySpec = new SecretKeySpec(key, "Blowfish");
			encryptCipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
			encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec);
			decryptCipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
			decryptCipher.init(Cipher.DECRYPT_MODE, keySpec);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Blowfish unavailable for this key", e);
		}
	}

	private static long run(Cipher cipher, long block) {
		byte[] buf = new byte[8];
		BinConverter.longToBytes(block, buf, 0);
		try {
			return BinConverter.bytesToLong(cipher.doFinal(buf), 0);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized long encryptBlock(long block) {
		return run(encryptCipher, block);
	}

	public synchronized long decryptBlock(long block) {
		return run(decryptCipher, block);
	}

	/**
	 * Encrypts each 8-byte block of buf in place; buf's length is a multiple of 8.
	 */
	public void encryptBlocks(byte[] buf) {
		for (int i = 0; i < buf.length; i += 8) {
			BinConverter.longToBytes(encryptBlock(BinConverter.bytesToLong(buf, i)), buf, i);
		}
	}
}
