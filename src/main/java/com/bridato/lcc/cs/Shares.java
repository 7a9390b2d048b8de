package com.bridato.lcc.cs;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "shares".
 */
public class Shares extends RESTResource {

	public Shares(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers) {
		super(dispatcher, httpUtils, server, version, headers, "shares");
	}

	/** Lists the shares the user sees. */
	public RESTOperation get(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String userUid, String filter, String sortBy, String createdAfter, String createdBefore, String limit, String pageToken, String accept) {
		return call("GET", useXMethod, userObj, callback, authToken, accept, null, null, "userUid", userUid, "filter", filter, "sortBy", sortBy, "createdAfter", createdAfter, "createdBefore", createdBefore, "limit", limit, "pageToken", pageToken);
	}
}
