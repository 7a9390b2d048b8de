package com.bridato.lcc.platform;

/**
 * A name and a value, used for HTTP headers and query parameters.
 */
public class KeyValuePair {

	private final String key;
	private final String value;

	public KeyValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public final String getKey() {
		return key;
	}

	public final String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
