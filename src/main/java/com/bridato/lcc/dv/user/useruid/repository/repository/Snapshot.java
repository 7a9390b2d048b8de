package com.bridato.lcc.dv.user.useruid.repository.repository;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "user/me/repository/{repository}/snapshot".
 */
public class Snapshot extends RESTResource {

	public Snapshot(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String repository, String locale) {
		super(dispatcher, httpUtils, server, version, headers, "user/me/repository/{repository}/snapshot", repository);
		setLanguage(locale);
	}

	/** Creates a snapshot. */
	public RESTOperation create(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String name, String[] ids, String extraParams) {
		return call("POST", useXMethod, userObj, callback, authToken, "application/xml", null, extraParams, "name", name, "id", ids);
	}

	/** Lists the snapshots. */
	public RESTOperation list(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String reserved, String extraParams) {
		return call("GET", useXMethod, userObj, callback, authToken, "application/xml", null, extraParams);
	}
}
