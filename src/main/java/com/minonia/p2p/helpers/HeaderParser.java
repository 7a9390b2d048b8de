package com.minonia.p2p.helpers;

import com.minonia.p2p.containers.Os;

import java.util.Map;

/**
 * Reads what a client tells about itself in its request headers (names in lower case).
 */
public class HeaderParser {
	private final Map<String, String> headers;

	public HeaderParser(Map<String, String> headers) {
		this.headers = headers;
	}

	/**
	 * @return the OS in the "os" header, unknown when it is missing or not one of Os
	 */
	public final Os getOs() {
		String os = headers != null ? headers.get("os") : null;
		if (os != null) {
			for (Os value : Os.values()) {
				if (value.name().equalsIgnoreCase(os)) {
					return value;
				}
			}
		}
		return Os.unknown;
	}

}
