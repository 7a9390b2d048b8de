package com.bridato.lcc.dv.folder;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "folder/list".
 */
public class List extends RESTResource {

	public List(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String locale) {
		super(dispatcher, httpUtils, server, version, headers, "folder/list");
		setLanguage(locale);
	}

	/** Lists folder content by parent or path. */
	public RESTOperation get(boolean useXMethod, Object userObj, RESTCallback callback, String parentId, String fields, String recursive, String path, String limit, String offset, String sortOrder, String reserved, String extraParams) {
		return call("GET", useXMethod, userObj, callback, null, "application/xml", null, extraParams, "parentId", parentId, "fields", fields, "recursive", recursive, "path", path, "limit", limit, "offset", offset, "sort", sortOrder);
	}
}
