package com.bridato.lcc.cs.shares.shareuid;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "shares/{shareUid}/view".
 */
public class View extends RESTResource {

	public View(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String shareUid) {
		super(dispatcher, httpUtils, server, version, headers, "shares/{shareUid}/view", shareUid);
	}

	/** The share as its members see it. */
	public RESTOperation get(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String accept) {
		return call("GET", useXMethod, userObj, callback, authToken, accept, null, null);
	}
}
