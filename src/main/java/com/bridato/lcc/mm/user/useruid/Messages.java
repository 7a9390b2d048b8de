package com.bridato.lcc.mm.user.useruid;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "user/{userUid}/messages".
 */
public class Messages extends RESTResource {

	public Messages(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String userUid) {
		super(dispatcher, httpUtils, server, version, headers, "user/{userUid}/messages", userUid);
	}

	/** Lists the messages. */
	public RESTOperation get(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String fields, String[] types, String filter, String startDate, String endDate, String limit, String pageToken, String accept) {
		return call("GET", useXMethod, userObj, callback, authToken, accept, null, null, "fields", fields, "type", types, "filter", filter, "startDate", startDate, "endDate", endDate, "limit", limit, "pageToken", pageToken);
	}

	/** Deletes the messages of the given types. */
	public RESTOperation delete(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String[] types, String accept) {
		return call("DELETE", useXMethod, userObj, callback, authToken, accept, null, null, "type", types);
	}
}
