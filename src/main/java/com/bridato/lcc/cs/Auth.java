package com.bridato.lcc.cs;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "auth".
 */
public class Auth extends RESTResource {

	public Auth(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers) {
		super(dispatcher, httpUtils, server, version, headers, "auth");
	}

	/** Signs in to the share service. */
	public RESTOperation post(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String username, String password, String clientId, String deviceId, String accept) {
		return call("POST", useXMethod, userObj, callback, authToken, accept, null, null, "username", username, "password", password, "client_id", clientId, "device_id", deviceId);
	}
}
