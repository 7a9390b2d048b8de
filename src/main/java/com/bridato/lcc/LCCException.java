package com.bridato.lcc;

import com.bridato.lcc.platform.KeyValuePair;

/**
 * A call the server refused: the HTTP status, the headers and the error object parsed from the
 * body (e.g. atp.model.Errors), if any.
 */
public class LCCException extends Exception {

	private final int statusCode;
	private final KeyValuePair[] headers;
	private final Object object;

	public LCCException(int statusCode, KeyValuePair[] headers, Object object, String message, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
		this.headers = headers;
		this.object = object;
	}

	public final int getStatusCode() {
		return statusCode;
	}

	public final KeyValuePair[] getHeaders() {
		return headers;
	}

	public final Object getObject() {
		return object;
	}
}
