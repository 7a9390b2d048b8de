package com.minonia.p2p.discovery;

/**
 * What a device announces on the LAN: the pairing key that both sides share, its name, and the
 * address and port its server listens on.
 */
public class Identity {
	private final String key;
	private final String name;
	private final String address;
	private final int port;

	public Identity(String key, String name, String address, int port) {
		this.key = key;
		this.name = name;
		this.address = address;
		this.port = port;
	}

	public final String getKey() {
		return key;
	}

	public final String getName() {
		return name;
	}

	public final String getAddress() {
		return address;
	}

	public final int getPort() {
		return port;
	}
}
