package com.bridato.lcc.osg.user.useruid;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResource;

import java.io.InputStream;

/**
 * REST resource "user/{userUid}/objects": the user's stored objects.
 */
public class Objects extends RESTResource {

	public Objects(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version,
			KeyValuePair[] headers, String userUid) {
		super(dispatcher, httpUtils, server, version, headers, "user/{userUid}/objects", userUid);
	}

	/**
	 * Stores a whole object in one POST of length bytes from the stream; size and, when known, the
	 * expected checksum go as query values.
	 */
	public RESTOperation upload(boolean useXMethod, Object userObj, RESTCallback callback, String authToken,
			InputStream is, int length, String contentType, String size, String checksum, String accept) {
		KeyValuePair[] query = checksum == null ? new KeyValuePair[] { new KeyValuePair("size", size) }
				: new KeyValuePair[] { new KeyValuePair("size", size), new KeyValuePair("checksum", checksum) };
		return dispatcher.postStream(useXMethod, is, length, contentType, query, url, null, accept, authToken,
				userObj, callback);
	}
}
