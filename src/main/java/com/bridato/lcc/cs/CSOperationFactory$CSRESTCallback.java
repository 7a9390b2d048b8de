package com.bridato.lcc.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTResponse;

import java.io.IOException;

/**
 * Passes a share-service answer on with its XML body read into a String. An answer that carries
 * an accessToken (sign-in, refresh) also gives the factory that token, and its userUid, so the
 * operations run after it use them. Errors are mapped by ThrowableMapper.
 */
class CSOperationFactory$CSRESTCallback implements RESTCallback {

	final CSOperationFactory factory;
	protected LCCCallback callback;

	public CSOperationFactory$CSRESTCallback(CSOperationFactory factory, LCCCallback callback) {
		this.factory = factory;
		this.callback = callback;
	}

	public void onResponse(RESTResponse response) {
		try {
			String xml = response.getInputStream() == null ? null : CSOperationFactory.readStream(response.getInputStream());
			String token = CSOperationFactory.element(xml, "accessToken");
			if (token != null) {
				factory.accessToken = token;
				String userUid = CSOperationFactory.element(xml, "userUid");
				if (userUid != null) {
					factory.userUid = userUid;
				}
			}
			callback.onResponse(new LCCResponse(new RESTResponse(response.getStatus(), response.getHeaders(), xml)));
		} catch (IOException e) {
			callback.onError(ThrowableMapper.map(e));
		}
	}

	public void onError(Throwable error) {
		callback.onError(ThrowableMapper.map(error));
	}
}
