package com.bridato.lcc.osg.user.useruid.objects.resumable;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "user/{userUid}/objects/resumable/create": starts a resumable upload, whose URL
 * the server answers in the Location header.
 */
public class Create extends RESTResource {

	public Create(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version,
			KeyValuePair[] headers, String userUid) {
		super(dispatcher, httpUtils, server, version, headers, "user/{userUid}/objects/resumable/create", userUid);
	}

	public RESTOperation execute(boolean useXMethod, Object userObj, RESTCallback callback, String authToken,
			String accept) {
		return call("POST", useXMethod, userObj, callback, authToken, accept, null, null);
	}
}
