package com.vallevel.sync.client.pim.api;

/**
 * Error of a PIM operation: a message, a reason code (for example 1 general error, 7 list not
 * accessible, 9 item not found, 12 sync account error) and the id of the item concerned, if any.
 */
public class PIMException extends Exception {

	private final int reason;

	private final String id;

	public PIMException(String message, int reason) {
		this(message, reason, null);
	}

	public PIMException(String message, int reason, String id) {
		super(message);
		this.reason = reason;
		this.id = id;
	}

	public int getReason() {
		return reason;
	}

	public String getId() {
		return id;
	}
}
