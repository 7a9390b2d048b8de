package com.bridato.rest;

import com.bridato.lcc.platform.KeyValuePair;

import java.io.InputStream;

/**
 * An HTTP answer with an error status: its headers, the error object parsed from the body (if
 * any) and the unread body stream (if not parsed).
 */
public class RESTException extends Exception {

	private final int statusCode;
	private final KeyValuePair[] headers;
	private final Object object;
	private final transient InputStream inputStream;

	public RESTException(int statusCode, KeyValuePair[] headers, Object object, InputStream inputStream,
			String message) {
		super(message != null ? message : "HTTP status " + statusCode);
		this.statusCode = statusCode;
		this.headers = headers == null ? new KeyValuePair[0] : headers;
		this.object = object;
		this.inputStream = inputStream;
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

	public final InputStream getInputStream() {
		return inputStream;
	}
}
