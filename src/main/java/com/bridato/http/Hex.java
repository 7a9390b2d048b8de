package com.bridato.http;

/**
 * Hexadecimal text of bytes.
 */
public final class Hex {

	private Hex() {
	}

	/** Two digits per byte, upper case when upperCase is true, lower case otherwise. */
	public static String encode(byte[] data, boolean upperCase) {
		String digits = upperCase ? "0123456789ABCDEF" : "0123456789abcdef";
		StringBuffer sb = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			sb.append(digits.charAt((data[i] >> 4) & 0xf)).append(digits.charAt(data[i] & 0xf));
		}
		return sb.toString();
	}
}
