package com.bridato.lcc.cs.shares.shareuid;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "shares/{shareUid}/resources".
 */
public class Resources extends RESTResource {

	public Resources(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String shareUid) {
		super(dispatcher, httpUtils, server, version, headers, "shares/{shareUid}/resources", shareUid);
	}

	/** Adds resources to the share. */
	public RESTOperation post(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, com.bridato.lcc.cs.model.Resources resources, String accept) {
		return call("POST", useXMethod, userObj, callback, authToken, accept, resources, null);
	}

	/** Lists the resources, a page at a time. */
	public RESTOperation get(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String type, String sortBy, String pageToken, String pageSize, String fields, String accept) {
		return call("GET", useXMethod, userObj, callback, authToken, accept, null, null, "type", type, "sortBy", sortBy, "pageToken", pageToken, "pageSize", pageSize, "fields", fields);
	}

	/** Lists the resources with the given ids. */
	public RESTOperation get(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String[] resourceIds, String accept) {
		return call("GET", useXMethod, userObj, callback, authToken, accept, null, null, "resourceId", resourceIds);
	}
}
