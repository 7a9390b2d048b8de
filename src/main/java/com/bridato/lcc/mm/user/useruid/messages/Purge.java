package com.bridato.lcc.mm.user.useruid.messages;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "user/{userUid}/messages/purge".
 */
public class Purge extends RESTResource {

	public Purge(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String userUid) {
		super(dispatcher, httpUtils, server, version, headers, "user/{userUid}/messages/purge", userUid);
	}

	/** Purges deleted messages (up to the given id). */
	public RESTOperation post(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String id, String accept) {
		return call("POST", useXMethod, userObj, callback, authToken, accept, null, null, "id", id);
	}
}
