package com.bridato.lcc.cs.user.useruid;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "user/{userUid}/shares".
 */
public class Shares extends RESTResource {

	public Shares(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String userUid) {
		super(dispatcher, httpUtils, server, version, headers, "user/{userUid}/shares", userUid);
	}

	/** Creates a share owned by the user. */
	public RESTOperation post(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, com.bridato.lcc.cs.model.Share share, String accept) {
		return call("POST", useXMethod, userObj, callback, authToken, accept, share, null);
	}
}
