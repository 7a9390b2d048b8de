package com.bridato.lcc.atp.sng.test.auth;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "sng/test/auth/wrap".
 */
public class Wrap extends RESTResource {

	public Wrap(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers) {
		super(dispatcher, httpUtils, server, version, headers, "sng/test/auth/wrap");
	}

	/** Exchanges a Wrap (SNS) account and device for an ATP auth token. */
	public RESTOperation post(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String service, String accountId, String deviceId, String accept) {
		return call("POST", useXMethod, userObj, callback, authToken, accept, null, null, "service", service, "accountId", accountId, "deviceId", deviceId);
	}
}
