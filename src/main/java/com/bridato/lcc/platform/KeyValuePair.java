package com.bridato.lcc.platform;

/**
 * A name and a value, used for HTTP headers and query parameters. a()/b() and getKey()/getValue()
 * are the two spellings its callers use.
 */
public class KeyValuePair {

	private final String key;
	private final String value;

	public KeyValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public final String a() {
		return key;
	}

	public final String b() {
		return value;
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
