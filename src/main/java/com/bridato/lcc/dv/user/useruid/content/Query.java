package com.bridato.lcc.dv.user.useruid.content;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "user/me/content/query".
 */
public class Query extends RESTResource {

	public Query(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String locale) {
		super(dispatcher, httpUtils, server, version, headers, "user/me/content/query");
		setLanguage(locale);
	}

	/** Content already stored, by SHA-256. */
	public RESTOperation search(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String[] checksums, String extraParams) {
		return call("GET", useXMethod, userObj, callback, authToken, "application/xml", null, extraParams, "checksum", checksums);
	}
}
