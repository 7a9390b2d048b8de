package com.bridato.lcc.dv.user.useruid.repository.repository;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "user/me/repository/{repository}/summary".
 */
public class Summary extends RESTResource {

	public Summary(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String repository, String locale) {
		super(dispatcher, httpUtils, server, version, headers, "user/me/repository/{repository}/summary", repository);
		setLanguage(locale);
	}

	/** Summary of the repository. */
	public RESTOperation get(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String fields, String sortOrder, String details, String path, String query, String mark, String cursor, String limit, String offset, String reserved, String extraParams) {
		return call("GET", useXMethod, userObj, callback, authToken, "application/xml", null, extraParams, "fields", fields, "sort", sortOrder, "details", details, "path", path, "query", query, "mark", mark, "cursor", cursor, "limit", limit, "offset", offset);
	}
}
