package com.bridato.lcc.dv.user.useruid.repository;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "user/me/repository/{repository}".
 */
public class Repository extends RESTResource {

	public Repository(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String repository, String locale) {
		super(dispatcher, httpUtils, server, version, headers, "user/me/repository/{repository}", repository);
		setLanguage(locale);
	}

	/** The repository. */
	public RESTOperation get(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String reserved, String extraParams) {
		return call("GET", useXMethod, userObj, callback, authToken, "application/xml", null, extraParams);
	}

	/** Renames the repository. */
	public RESTOperation update(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String name, String extraParams) {
		return call("PUT", useXMethod, userObj, callback, authToken, "application/xml", null, extraParams, "name", name);
	}

	/** Deletes the repository. */
	public RESTOperation delete(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String extraParams) {
		return call("DELETE", useXMethod, userObj, callback, authToken, "application/xml", null, extraParams);
	}
}
