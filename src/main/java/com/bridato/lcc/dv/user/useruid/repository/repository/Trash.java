package com.bridato.lcc.dv.user.useruid.repository.repository;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "user/me/repository/{repository}/trash".
 */
public class Trash extends RESTResource {

	public Trash(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String repository, String locale) {
		super(dispatcher, httpUtils, server, version, headers, "user/me/repository/{repository}/trash", repository);
		setLanguage(locale);
	}

	/** Purges the repository's trash. */
	public RESTOperation delete(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String extraParams) {
		return call("DELETE", useXMethod, userObj, callback, authToken, "application/xml", null, extraParams);
	}
}
