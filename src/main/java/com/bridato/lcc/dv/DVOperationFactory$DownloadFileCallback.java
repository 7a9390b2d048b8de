package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;
import com.bridato.rest.RESTResponse;

/**
 * Download callback: the file content reaches the caller as the unread body stream of the
 * LCCResponse, which the caller reads and closes.
 */
class DVOperationFactory$DownloadFileCallback extends DVOperationFactory$DVRESTCallback {

	final DVOperationFactory$DownloadFileOperation operation;

	DVOperationFactory$DownloadFileCallback(DVOperationFactory$DownloadFileOperation operation, LCCCallback callback) {
		super(operation.factory, callback);
		this.operation = operation;
	}

	@Override
	public void onResponse(RESTResponse response) {
		callback.onResponse(new LCCResponse(response));
	}
}
