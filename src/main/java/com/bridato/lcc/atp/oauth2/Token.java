package com.bridato.lcc.atp.oauth2;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "oauth2/token".
 */
public class Token extends RESTResource {

	public Token(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers) {
		super(dispatcher, httpUtils, server, version, headers, "oauth2/token");
	}

	/** OAuth2 token request, sent as a form. */
	public RESTOperation post(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String applicationIdentifier, String service, String state, String username, String password, String clientId, String clientSecret, String grantType, String scope, String deviceId, String deviceType, String appVersion, String language, String accept) {
		return call("POST", useXMethod, userObj, callback, authToken, accept, null, null, "application_id", applicationIdentifier, "service", service, "state", state, "username", username, "password", password, "client_id", clientId, "client_secret", clientSecret, "grant_type", grantType, "scope", scope, "device_id", deviceId, "device_type", deviceType, "app_version", appVersion, "language", language);
	}
}
