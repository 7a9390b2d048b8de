package com.bridato.lcc.platform;

import java.io.InputStream;

/**
 * Receives the outcome of an HttpOperation: the status, the response headers and the body stream
 * (error bodies included), or the failure that prevented an answer.
 */
public interface HttpCallback {

	void onResponse(HttpOperation operation, int status, KeyValuePair[] headers, InputStream body);

	void onError(HttpOperation operation, Throwable error);
}
