package com.bridato.lcc.platform.android;

import com.bridato.lcc.platform.MessageDigest;

import java.security.NoSuchAlgorithmException;

/**
 * A java.security digest; an unknown algorithm fails at construction.
 */
class AndroidMessageDigest implements MessageDigest {

	private final java.security.MessageDigest digest;

	AndroidMessageDigest(String algorithm) {
		try {
			digest = java.security.MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private AndroidMessageDigest(java.security.MessageDigest digest) {
		this.digest = digest;
	}

	@Override
	public final void update(byte[] data, int offset, int length) {
		digest.update(data, offset, length);
	}

	@Override
	public final byte[] digest() {
		return digest.digest();
	}

	@Override
	public final MessageDigest copy() {
		try {
			return new AndroidMessageDigest((java.security.MessageDigest) digest.clone());
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
