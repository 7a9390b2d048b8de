package com.bridato.lcc.cs.shares.shareuid;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "shares/{shareUid}/members".
 */
public class Members extends RESTResource {

	public Members(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String shareUid) {
		super(dispatcher, httpUtils, server, version, headers, "shares/{shareUid}/members", shareUid);
	}

	/** Adds members. */
	public RESTOperation post(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, com.bridato.lcc.cs.model.Members members, String accept) {
		return call("POST", useXMethod, userObj, callback, authToken, accept, members, null);
	}

	/** Changes a membership's status and role (the caller's own when memberId is null). */
	public RESTOperation put(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String status, String role, String memberId, String accept) {
		return call("PUT", useXMethod, userObj, callback, authToken, accept, null, null, "status", status, "role", role, "memberId", memberId);
	}

	/** Removes members; answers the members left. */
	public RESTOperation delete(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String[] memberIds, String accept) {
		return call("DELETE", useXMethod, userObj, callback, authToken, accept, null, null, "memberId", memberIds);
	}
}
