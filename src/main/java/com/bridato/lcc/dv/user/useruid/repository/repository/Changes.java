package com.bridato.lcc.dv.user.useruid.repository.repository;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "user/me/repository/{repository}/changes".
 */
public class Changes extends RESTResource {

	public Changes(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String repository, String locale) {
		super(dispatcher, httpUtils, server, version, headers, "user/me/repository/{repository}/changes", repository);
		setLanguage(locale);
	}

	/** The changes since a cursor. */
	public RESTOperation get(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String fields, String cursor, String reserved, String extraParams) {
		return call("GET", useXMethod, userObj, callback, authToken, "application/xml", null, extraParams, "fields", fields, "cursor", cursor);
	}
}
