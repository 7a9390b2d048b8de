package com.bridato.rest;

/**
 * Receives the result of a RESTOperation: the dispatcher calls onResponse with the answer or
 * onError with the failure.
 */
public interface RESTCallback {

	default void onResponse(RESTResponse response) {
	}

	default void onError(Throwable error) {
	}
}
