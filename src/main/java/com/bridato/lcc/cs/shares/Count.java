package com.bridato.lcc.cs.shares;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "shares/count".
 */
public class Count extends RESTResource {

	public Count(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers) {
		super(dispatcher, httpUtils, server, version, headers, "shares/count");
	}

	/** Counts the shares a listing would give. */
	public RESTOperation get(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String filter, String sortBy, String createdAfter, String createdBefore, String userUid, String accept) {
		return call("GET", useXMethod, userObj, callback, authToken, accept, null, null, "filter", filter, "sortBy", sortBy, "createdAfter", createdAfter, "createdBefore", createdBefore, "userUid", userUid);
	}
}
