package com.bridato.lcc.dv.user.useruid.repository.repository;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "user/me/repository/{repository}/file".
 */
public class File extends RESTResource {

	public File(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String repository, String locale) {
		super(dispatcher, httpUtils, server, version, headers, "user/me/repository/{repository}/file", repository);
		setLanguage(locale);
	}

	/** Downloads files. */
	public RESTOperation download(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String[] ids, String thumbnail, String name, String reserved, String extraParams) {
		return call("GET", useXMethod, userObj, callback, authToken, "application/xml", null, extraParams, "id", ids, "thumbnail", thumbnail, "name", name);
	}

	/** Adds files to the repository. */
	public RESTOperation upload(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, com.bridato.lcc.dv.model.Files files, String reserved, String folderName, String folderId, String etag, String extraParams) {
		return call("POST", useXMethod, userObj, callback, authToken, "application/xml", files, extraParams, "folderName", folderName, "folderId", folderId, "etag", etag);
	}

	/** Deletes files. */
	public RESTOperation delete(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String[] ids, String force, String extraParams) {
		return call("DELETE", useXMethod, userObj, callback, authToken, "application/xml", null, extraParams, "id", ids, "force", force);
	}
}
