package com.bridato.lcc.dv.user.useruid.repository.repository;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

/**
 * REST resource "user/me/repository/{repository}/folder".
 */
public class Folder extends RESTResource {

	public Folder(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version, KeyValuePair[] headers, String repository, String locale) {
		super(dispatcher, httpUtils, server, version, headers, "user/me/repository/{repository}/folder", repository);
		setLanguage(locale);
	}

	/** Creates a folder. */
	public RESTOperation create(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String name, String parentId, String reserved, String extraParams) {
		return call("POST", useXMethod, userObj, callback, authToken, "application/xml", null, extraParams, "name", name, "parentId", parentId);
	}

	/** Updates a folder's metadata. */
	public RESTOperation update(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, com.bridato.lcc.dv.model.Folder folder, String reserved, String extraParams) {
		return call("PUT", useXMethod, userObj, callback, authToken, "application/xml", folder, extraParams);
	}

	/** Lists folders. */
	public RESTOperation list(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String name, String parentId, String recursive, String sortOrder, String limit, String offset, String fields, String reserved, String extraParams) {
		return call("GET", useXMethod, userObj, callback, authToken, "application/xml", null, extraParams, "name", name, "parentId", parentId, "recursive", recursive, "sort", sortOrder, "limit", limit, "offset", offset, "fields", fields);
	}

	/** Deletes folders. */
	public RESTOperation delete(boolean useXMethod, Object userObj, RESTCallback callback, String authToken, String[] ids, String force, String extraParams) {
		return call("DELETE", useXMethod, userObj, callback, authToken, "application/xml", null, extraParams, "id", ids, "force", force);
	}
}
