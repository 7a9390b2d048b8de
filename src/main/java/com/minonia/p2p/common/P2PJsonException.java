package com.minonia.p2p.common;

/**
 * A JSON payload from the peer could not be read.
 */
public class P2PJsonException extends P2PException {
	private static final long serialVersionUID = 1L;

	public P2PJsonException(String message) {
		super(message);
	}
}
