package com.bridato.lcc.platform;

/**
 * Base64 text coding of bytes.
 */
public interface Encoder {

	String encode(byte[] data);

	byte[] decode(String text);
}
