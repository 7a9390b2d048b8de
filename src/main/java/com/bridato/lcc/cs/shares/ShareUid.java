package com.bridato.lcc.cs.shares;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "shares/{shareUid}".
 */
public class ShareUid extends RESTResource {

	public ShareUid(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String shareUid) {
		super(dispatcher, httpUtils, server, version, headers, "shares/{shareUid}", shareUid);
	}

	/** One share. */
	public RESTOperation get(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String fields, String accept) {
		return call("GET", useXMethod, userObj, callback, authToken, accept, null, null, "fields", fields);
	}
}
