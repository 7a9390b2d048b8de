package com.bridato.lcc;

import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTResponse;

import java.io.InputStream;

/**
 * The successful answer of an operation: status, headers and the parsed object (or the body
 * stream where the operation parses nothing).
 */
public class LCCResponse {

	private final RESTResponse response;

	public LCCResponse(RESTResponse response) {
		this.response = response;
	}

	public final int getStatusCode() {
		return response.getStatus();
	}

	public final KeyValuePair[] getHeaders() {
		return response.getHeaders();
	}

	public final String getHeader(String name) {
		return response.getHeader(name);
	}

	public final Object getObject() {
		return response.getObject();
	}

	public final InputStream getInputStream() {
		return response.getInputStream();
	}
}
