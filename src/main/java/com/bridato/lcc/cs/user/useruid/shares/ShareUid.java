package com.bridato.lcc.cs.user.useruid.shares;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "user/{userUid}/shares/{shareUid}".
 */
public class ShareUid extends RESTResource {

	public ShareUid(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String userUid, String shareUid) {
		super(dispatcher, httpUtils, server, version, headers, "user/{userUid}/shares/{shareUid}", userUid, shareUid);
	}

	/** One share of the user. */
	public RESTOperation get(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String accept) {
		return call("GET", useXMethod, userObj, callback, authToken, accept, null, null);
	}
}
