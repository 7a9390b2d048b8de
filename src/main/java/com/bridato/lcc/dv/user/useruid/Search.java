package com.bridato.lcc.dv.user.useruid;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "user/me/search".
 */
public class Search extends RESTResource {

	public Search(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String locale) {
		super(dispatcher, httpUtils, server, version, headers, "user/me/search");
		setLanguage(locale);
	}

	/** Searches the user's content. */
	public RESTOperation search(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String query, String sortOrder, String limit, String offset, String[] ids, String reserved, String extraParams) {
		return call("GET", useXMethod, userObj, callback, authToken, "application/xml", null, extraParams, "query", query, "sort", sortOrder, "limit", limit, "offset", offset, "id", ids);
	}
}
