package com.bridato.lcc.dv.repository;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "repository/sysattr".
 */
public class Sysattr extends RESTResource {

	public Sysattr(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String locale) {
		super(dispatcher, httpUtils, server, version, headers, "repository/sysattr");
		setLanguage(locale);
	}

	/** System attributes under a parent. */
	public RESTOperation find(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String parentId, String name, String[] ids, String list, String extraParams) {
		return call("GET", useXMethod, userObj, callback, authToken, "application/xml", null, extraParams, "parentId", parentId, "name", name, "id", ids, "list", list);
	}

	/** System attributes by name or ids. */
	public RESTOperation get(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String name, String[] ids, String list, String extraParams) {
		return call("GET", useXMethod, userObj, callback, authToken, "application/xml", null, extraParams, "name", name, "id", ids, "list", list);
	}
}
