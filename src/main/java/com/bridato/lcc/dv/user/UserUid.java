package com.bridato.lcc.dv.user;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "user/me".
 */
public class UserUid extends RESTResource {

	public UserUid(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String locale) {
		super(dispatcher, httpUtils, server, version, headers, "user/me");
		setLanguage(locale);
	}

	/** The user's record. */
	public RESTOperation get(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String reserved, String extraParams) {
		return call("GET", useXMethod, userObj, callback, authToken, "application/xml", null, extraParams);
	}

	/** Finds the user's content. */
	public RESTOperation find(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String path, String name, String fields, String sortOrder, String query, String reserved, String extraParams) {
		return call("GET", useXMethod, userObj, callback, authToken, "application/xml", null, extraParams, "path", path, "name", name, "fields", fields, "sort", sortOrder, "query", query);
	}
}
