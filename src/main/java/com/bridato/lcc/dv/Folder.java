package com.bridato.lcc.dv;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "folder".
 */
public class Folder extends RESTResource {

	public Folder(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String locale) {
		super(dispatcher, httpUtils, server, version, headers, "folder");
		setLanguage(locale);
	}

	/** A folder by name and parent. */
	public RESTOperation get(boolean useXMethod, Object userObj, RESTCallback callback, String name, String parentId, String recursive, String reserved, String extraParams) {
		return call("GET", useXMethod, userObj, callback, null, "application/xml", null, extraParams, "name", name, "parentId", parentId, "recursive", recursive);
	}
}
