package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTResponse;

import java.io.IOException;

/**
 * Passes a vault answer on with its XML body read into a String; errors are mapped by
 * ThrowableMapper.
 */
class DVOperationFactory$DVRESTCallback implements RESTCallback {

	final DVOperationFactory factory;
	protected LCCCallback callback;

	public DVOperationFactory$DVRESTCallback(DVOperationFactory factory, LCCCallback callback) {
		this.factory = factory;
		this.callback = callback;
	}

	public void onResponse(RESTResponse response) {
		try {
			String xml = response.getInputStream() == null ? null : DVOperationFactory.readStream(response.getInputStream());
			callback.onResponse(new LCCResponse(new RESTResponse(response.getStatus(), response.getHeaders(), xml)));
		} catch (IOException e) {
			callback.onError(ThrowableMapper.map(e));
		}
	}

	public void onError(Throwable error) {
		callback.onError(ThrowableMapper.map(error));
	}
}
