package com.bridato.lcc.cs.shares.shareuid;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "shares/{shareUid}/leave".
 */
public class Leave extends RESTResource {

	public Leave(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String shareUid) {
		super(dispatcher, httpUtils, server, version, headers, "shares/{shareUid}/leave", shareUid);
	}

	/** Leaves the share for the user. */
	public RESTOperation post(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String accept) {
		return call("POST", useXMethod, userObj, callback, authToken, accept, null, null);
	}
}
