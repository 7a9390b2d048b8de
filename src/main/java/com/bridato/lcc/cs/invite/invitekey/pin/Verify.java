package com.bridato.lcc.cs.invite.invitekey.pin;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "invite/{inviteKey}/pin/verify".
 */
public class Verify extends RESTResource {

	public Verify(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String inviteKey) {
		super(dispatcher, httpUtils, server, version, headers, "invite/{inviteKey}/pin/verify", inviteKey);
	}

	/** Checks the PIN of the invitation. */
	public RESTOperation post(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String pinCode, String accept) {
		return call("POST", useXMethod, userObj, callback, authToken, accept, null, null, "pin", pinCode);
	}
}
