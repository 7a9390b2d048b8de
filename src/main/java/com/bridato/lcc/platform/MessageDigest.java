package com.bridato.lcc.platform;

/**
 * A running digest (e.g. "SHA-256"). copy() gives the digest of what was fed so far without
 * ending this one.
 */
public interface MessageDigest {

	void update(byte[] data, int offset, int length);

	byte[] digest();

	MessageDigest copy();
}
