package com.bridato.rest;

import com.bridato.lcc.platform.KeyValuePair;

import java.io.InputStream;

/**
 * Status, headers and body of an answer. The body is the response stream as received, or the
 * object an operation parsed from it.
 */
public class RESTResponse {

	private final int status;
	private final KeyValuePair[] headers;
	private final Object body;

	public RESTResponse(int status, KeyValuePair[] headers, Object body) {
		this.status = status;
		this.headers = headers == null ? new KeyValuePair[0] : headers;
		this.body = body;
	}

	public final int getStatus() {
		return status;
	}

	public final KeyValuePair[] getHeaders() {
		return headers;
	}

	public final Object getObject() {
		return body;
	}

	/** The body as a stream (null when the body is a parsed object). */
	public final InputStream getInputStream() {
		return body instanceof InputStream ? (InputStream) body : null;
	}

	/** First header of that name, ignoring case, or null. */
	public final String getHeader(String name) {
		for (int i = 0; i < headers.length; i++) {
			if (headers[i].getKey().equalsIgnoreCase(name)) {
				return headers[i].getValue();
			}
		}
		return null;
	}
}
