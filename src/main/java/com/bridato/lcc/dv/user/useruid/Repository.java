package com.bridato.lcc.dv.user.useruid;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "user/me/repository".
 */
public class Repository extends RESTResource {

	public Repository(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String locale) {
		super(dispatcher, httpUtils, server, version, headers, "user/me/repository");
		setLanguage(locale);
	}

	/** Lists the user's repositories. */
	public RESTOperation list(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String reserved, String extraParams) {
		return call("GET", useXMethod, userObj, callback, authToken, "application/xml", null, extraParams);
	}

	/** Creates a repository. */
	public RESTOperation create(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String path, String name, String extraParams) {
		return call("POST", useXMethod, userObj, callback, authToken, "application/xml", null, extraParams, "path", path, "name", name);
	}

	/** Saves a repository. */
	public RESTOperation save(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, com.bridato.lcc.dv.model.Repository repository, String extraParams) {
		return call("PUT", useXMethod, userObj, callback, authToken, "application/xml", repository, extraParams);
	}
}
