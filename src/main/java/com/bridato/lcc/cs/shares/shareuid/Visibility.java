package com.bridato.lcc.cs.shares.shareuid;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "shares/{shareUid}/visibility".
 */
public class Visibility extends RESTResource {

	public Visibility(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String shareUid) {
		super(dispatcher, httpUtils, server, version, headers, "shares/{shareUid}/visibility", shareUid);
	}

	/** Sets the visibility. */
	public RESTOperation put(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String visibility, String accept) {
		return call("PUT", useXMethod, userObj, callback, authToken, accept, null, null, "visibility", visibility);
	}
}
