package com.minonia.p2p.common;

/**
 * The peer answered with a status that the request does not accept.
 */
public class P2PHttpException extends P2PException {
	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public P2PHttpException(int statusCode, String message) {
		super(statusCode + " " + message);
		this.statusCode = statusCode;
	}

	public P2PHttpException(String message) {
		super(message);
		this.statusCode = -1;
	}

	public final int getStatusCode() {
		return statusCode;
	}
}
