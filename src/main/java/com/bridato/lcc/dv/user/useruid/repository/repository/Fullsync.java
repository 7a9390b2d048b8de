package com.bridato.lcc.dv.user.useruid.repository.repository;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "user/me/repository/{repository}/fullsync".
 */
public class Fullsync extends RESTResource {

	public Fullsync(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String repository, String locale) {
		super(dispatcher, httpUtils, server, version, headers, "user/me/repository/{repository}/fullsync", repository);
		setLanguage(locale);
	}

	/** The full content list. */
	public RESTOperation get(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String reserved, String extraParams) {
		return call("GET", useXMethod, userObj, callback, authToken, "application/xml", null, extraParams);
	}
}
