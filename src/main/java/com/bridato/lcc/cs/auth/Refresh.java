package com.bridato.lcc.cs.auth;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "auth/refresh".
 */
public class Refresh extends RESTResource {

	public Refresh(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers) {
		super(dispatcher, httpUtils, server, version, headers, "auth/refresh");
	}

	/** Trades a refresh token for a new access token. */
	public RESTOperation post(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String refreshToken, String accept) {
		return call("POST", useXMethod, userObj, callback, authToken, accept, null, null, "refresh_token", refreshToken);
	}
}
