package com.bridato.lcc.dv.user.useruid.repository.repository.snapshot;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "user/me/repository/{repository}/snapshot/{snapshotUid}".
 */
public class SnapshotUid extends RESTResource {

	public SnapshotUid(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String snapshotUid, String repository, String locale) {
		super(dispatcher, httpUtils, server, version, headers, "user/me/repository/{repository}/snapshot/{snapshotUid}", repository, snapshotUid);
		setLanguage(locale);
	}

	/** The snapshot. */
	public RESTOperation get(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String reserved, String extraParams) {
		return call("GET", useXMethod, userObj, callback, authToken, "application/xml", null, extraParams);
	}

	/** Deletes the snapshot. */
	public RESTOperation delete(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String extraParams) {
		return call("DELETE", useXMethod, userObj, callback, authToken, "application/xml", null, extraParams);
	}
}
