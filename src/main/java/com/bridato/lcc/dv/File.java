package com.bridato.lcc.dv;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "file".
 */
public class File extends RESTResource {

	public File(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String locale) {
		super(dispatcher, httpUtils, server, version, headers, "file");
		setLanguage(locale);
	}

	/** Downloads a file by parent and name. */
	public RESTOperation download(boolean useXMethod, Object userObj, RESTCallback callback, String parentId, String name, String thumbnail, String reserved, String extraParams) {
		return call("GET", useXMethod, userObj, callback, null, "application/xml", null, extraParams, "parentId", parentId, "name", name, "thumbnail", thumbnail);
	}
}
