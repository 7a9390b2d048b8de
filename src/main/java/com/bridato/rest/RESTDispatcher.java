package com.bridato.rest;

import com.bridato.lcc.platform.HttpCallback;
import com.bridato.lcc.platform.HttpManager;
import com.bridato.lcc.platform.HttpOperation;
import com.bridato.lcc.platform.KeyValuePair;

import java.io.InputStream;

/**
 * Turns REST calls into HttpManager operations. An answer with a status below 400 reaches the
 * callback as a RESTResponse carrying the body stream; 400 and above as a RESTException carrying
 * the unread error body; a transport failure as the Throwable itself.
 * Arguments follow HttpManager: useXMethod, [body], queryParams, url, headers, accept, authToken,
 * userObj, callback.
 */
public class RESTDispatcher {

	private final HttpManager httpManager;

	public RESTDispatcher(HttpManager httpManager) {
		this.httpManager = httpManager;
	}

	public RESTOperation get(boolean useXMethod, KeyValuePair[] queryParams, String url, KeyValuePair[] headers,
			String accept, String authToken, Object userObj, RESTCallback callback) {
		return new RESTOperation(httpManager.get(useXMethod, queryParams, url, headers, accept, authToken, userObj,
				wrap(callback)));
	}

	public RESTOperation post(boolean useXMethod, KeyValuePair[] queryParams, String url, KeyValuePair[] headers,
			String accept, String authToken, Object userObj, RESTCallback callback) {
		return new RESTOperation(httpManager.post(useXMethod, queryParams, url, headers, accept, authToken, userObj,
				wrap(callback)));
	}

	public RESTOperation put(boolean useXMethod, KeyValuePair[] queryParams, String url, KeyValuePair[] headers,
			String accept, String authToken, Object userObj, RESTCallback callback) {
		return new RESTOperation(httpManager.put(useXMethod, queryParams, url, headers, accept, authToken, userObj,
				wrap(callback)));
	}

	public RESTOperation delete(boolean useXMethod, KeyValuePair[] queryParams, String url,
			KeyValuePair[] headers, String accept, String authToken, Object userObj, RESTCallback callback) {
		return new RESTOperation(httpManager.delete(useXMethod, queryParams, url, headers, accept, authToken,
				userObj, wrap(callback)));
	}

	public RESTOperation head(boolean useXMethod, KeyValuePair[] queryParams, String url, KeyValuePair[] headers,
			String accept, String authToken, Object userObj, RESTCallback callback) {
		return new RESTOperation(httpManager.head(useXMethod, queryParams, url, headers, accept, authToken, userObj,
				wrap(callback)));
	}

	public RESTOperation postBytes(boolean useXMethod, byte[] data, String contentType, KeyValuePair[] queryParams,
			String url, KeyValuePair[] headers, String accept, String authToken, Object userObj,
			RESTCallback callback) {
		return new RESTOperation(httpManager.postBytes(useXMethod, data, contentType, queryParams, url, headers,
				accept, authToken, userObj, wrap(callback)));
	}

	public RESTOperation putBytes(boolean useXMethod, byte[] data, String contentType, KeyValuePair[] queryParams,
			String url, KeyValuePair[] headers, String accept, String authToken, Object userObj,
			RESTCallback callback) {
		return new RESTOperation(httpManager.putBytes(useXMethod, data, contentType, queryParams, url, headers,
				accept, authToken, userObj, wrap(callback)));
	}

	public RESTOperation postStream(boolean useXMethod, InputStream is, int contentLength, String contentType,
			KeyValuePair[] queryParams, String url, KeyValuePair[] headers, String accept, String authToken,
			Object userObj, RESTCallback callback) {
		return new RESTOperation(httpManager.postStream(useXMethod, is, contentLength, contentType, queryParams,
				url, headers, accept, authToken, userObj, wrap(callback)));
	}

	/** PUT of a stream body: one chunk of a resumable upload. */
	public RESTOperation upload(boolean useXMethod, InputStream is, int contentLength, String contentType,
			KeyValuePair[] queryParams, String url, KeyValuePair[] headers, String accept, String authToken,
			Object userObj, RESTCallback callback) {
		return new RESTOperation(httpManager.putStream(useXMethod, is, contentLength, contentType, queryParams,
				url, headers, accept, authToken, userObj, wrap(callback)));
	}

	/** GET of a resumable upload: the server answers its Content-Range and ETag so far. */
	public RESTOperation getStatus(boolean useXMethod, KeyValuePair[] queryParams, String url,
			KeyValuePair[] headers, String accept, String authToken, Object userObj, RESTCallback callback) {
		return get(useXMethod, queryParams, url, headers, accept, authToken, userObj, callback);
	}

	/** HEAD of a resumable upload: the server answers the ETag of what it holds. */
	public RESTOperation verify(boolean useXMethod, KeyValuePair[] queryParams, String url,
			KeyValuePair[] headers, String accept, String authToken, Object userObj, RESTCallback callback) {
		return head(useXMethod, queryParams, url, headers, accept, authToken, userObj, callback);
	}

	private static HttpCallback wrap(final RESTCallback callback) {
		return new HttpCallback() {
			public void onResponse(HttpOperation operation, int status, KeyValuePair[] headers, InputStream body) {
				if (status >= 400) {
					callback.onError(new RESTException(status, headers, null, body, null));
				} else {
					callback.onResponse(new RESTResponse(status, headers, body));
				}
			}

			public void onError(HttpOperation operation, Throwable error) {
				callback.onError(error);
			}
		};
	}
}
