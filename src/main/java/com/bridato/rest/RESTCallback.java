package com.bridato.rest;

/**
 * Receives the result of a RESTOperation. The dispatcher calls a(RESTResponse) and a(Throwable);
 * onResponse/onError are the other spelling, which these forward to.
 */
public interface RESTCallback {

	default void a(RESTResponse response) {
		onResponse(response);
	}

	default void a(Throwable error) {
		onError(error);
	}

	default void onResponse(RESTResponse response) {
	}

	default void onError(Throwable error) {
	}
}
