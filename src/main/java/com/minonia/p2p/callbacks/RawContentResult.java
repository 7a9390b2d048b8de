package com.minonia.p2p.callbacks;

/**
 * What the server's side did with a raw content request; the reply to the client is 204
 * whatever it holds.
 */
public class RawContentResult {
	private final boolean handled;

	public RawContentResult(boolean handled) {
		this.handled = handled;
	}

	public final boolean isHandled() {
		return handled;
	}
}
