package com.vallevel.sync.client.pim.api;

/**
 * Thrown when a field that the list does not support is read or written.
 */
public class UnsupportedFieldException extends RuntimeException {

	private final int field;

	public UnsupportedFieldException(String message, int field) {
		super(message);
		this.field = field;
	}

	public UnsupportedFieldException(String message) {
		this(message, -1);
	}

	public int getField() {
		return field;
	}
}
