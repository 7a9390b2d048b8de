package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;
import com.bridato.rest.RESTResponse;

/**
 * Download callback: the file content reaches the caller as the unread body stream of the
 * LCCResponse, which the caller reads and closes.
 */
class DVOperationFactory$14$1 extends DVOperationFactory$DVRESTCallback {

	final DVOperationFactory$14 operation;

	DVOperationFactory$14$1(DVOperationFactory$14 operation, LCCCallback callback) {
		super(operation.factory, callback);
		this.operation = operation;
	}

	@Override
	public void onResponse(RESTResponse response) {
		callback.onResponse(new LCCResponse(response));
	}
}
