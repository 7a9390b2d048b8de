package com.bridato.rest;

import com.bridato.lcc.platform.HttpOperation;

/**
 * A prepared REST call; run() performs it and reports to its RESTCallback.
 */
public class RESTOperation {

	private final HttpOperation operation;

	public RESTOperation(HttpOperation operation) {
		this.operation = operation;
	}

	public void run() {
		operation.run();
	}

	public void cancel() {
		operation.cancel();
	}
}
