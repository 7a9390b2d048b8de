package com.minonia.p2p.common;

/**
 * Failure of a peer-to-peer request: a communication error, an error reply or a bad payload.
 * Unchecked: the handlers catch its kinds (P2PJsonException and the others) around code that
 * does not always declare them.
 */
public class P2PException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public P2PException() {
		super();
	}

	public P2PException(String message) {
		super(message);
	}

	public P2PException(Throwable cause) {
		super(cause);
	}
}
