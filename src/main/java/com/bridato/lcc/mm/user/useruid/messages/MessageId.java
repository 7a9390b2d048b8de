package com.bridato.lcc.mm.user.useruid.messages;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "user/{userUid}/messages/{messageId}".
 */
public class MessageId extends RESTResource {

	public MessageId(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String messageId, String userUid) {
		super(dispatcher, httpUtils, server, version, headers, "user/{userUid}/messages/{messageId}", userUid, messageId);
	}

	/** One message. */
	public RESTOperation get(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String fields, String accept) {
		return call("GET", useXMethod, userObj, callback, authToken, accept, null, null, "fields", fields);
	}
}
