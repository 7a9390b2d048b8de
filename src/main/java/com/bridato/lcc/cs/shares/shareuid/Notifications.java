package com.bridato.lcc.cs.shares.shareuid;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "shares/{shareUid}/notifications".
 */
public class Notifications extends RESTResource {

	public Notifications(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String shareUid) {
		super(dispatcher, httpUtils, server, version, headers, "shares/{shareUid}/notifications", shareUid);
	}

	/** Sends a notification to the members. */
	public RESTOperation post(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, com.bridato.lcc.cs.model.Notification notification, String accept) {
		return call("POST", useXMethod, userObj, callback, authToken, accept, notification, null);
	}
}
