package com.vallevel.sync.client.pim.api;

/**
 * Thrown when a value is added to a field that already holds its highest number of values.
 */
public class FieldFullException extends RuntimeException {

	private final int field;

	public FieldFullException(String message, int field) {
		super(message);
		this.field = field;
	}

	public FieldFullException(String message) {
		this(message, -1);
	}

	public int getField() {
		return field;
	}
}
