package com.bridato.lcc.dv.user.useruid;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "user/me/folder".
 */
public class Folder extends RESTResource {

	public Folder(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String locale) {
		super(dispatcher, httpUtils, server, version, headers, "user/me/folder");
		setLanguage(locale);
	}

	/** Lists the user's folders. */
	public RESTOperation list(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String[] ids, String recursive, String fields, String limit, String offset, String sortOrder, String reserved, String extraParams) {
		return call("GET", useXMethod, userObj, callback, authToken, "application/xml", null, extraParams, "id", ids, "recursive", recursive, "fields", fields, "limit", limit, "offset", offset, "sort", sortOrder);
	}
}
