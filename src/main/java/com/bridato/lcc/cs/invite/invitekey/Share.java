package com.bridato.lcc.cs.invite.invitekey;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "invite/{inviteKey}/share".
 */
public class Share extends RESTResource {

	public Share(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String inviteKey) {
		super(dispatcher, httpUtils, server, version, headers, "invite/{inviteKey}/share", inviteKey);
	}

	/** The share an invitation opens. */
	public RESTOperation get(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String pinToken, String accept) {
		return call("GET", useXMethod, userObj, callback, authToken, accept, null, null, "pinToken", pinToken);
	}
}
