package com.bridato.lcc.platform;

import java.io.InputStream;

/**
 * Creates HTTP operations by verb. The stream and byte bodies are reached under two spellings,
 * post/put overloads (AtpHttpManager) and postStream/postBytes/putStream/putBytes
 * (HttpManagerImpl); each implementation gives one of them and the other forwards to it.
 */
public interface HttpManager {

	HttpOperation post(boolean useXMethod, KeyValuePair[] queryParams, String url, KeyValuePair[] headers,
			String accept, String authToken, Object userObj, HttpCallback callback);

	HttpOperation put(boolean useXMethod, KeyValuePair[] queryParams, String url, KeyValuePair[] headers,
			String accept, String authToken, Object userObj, HttpCallback callback);

	HttpOperation get(boolean useXMethod, KeyValuePair[] queryParams, String url, KeyValuePair[] headers,
			String accept, String authToken, Object userObj, HttpCallback callback);

	HttpOperation delete(boolean useXMethod, KeyValuePair[] queryParams, String url, KeyValuePair[] headers,
			String accept, String authToken, Object userObj, HttpCallback callback);

	HttpOperation head(boolean useXMethod, KeyValuePair[] queryParams, String url, KeyValuePair[] headers,
			String accept, String authToken, Object userObj, HttpCallback callback);

	default HttpOperation post(boolean useXMethod, InputStream is, int contentLength, String contentType,
			KeyValuePair[] queryParams, String url, KeyValuePair[] headers, String accept, String authToken,
			Object userObj, HttpCallback callback) {
		return postStream(useXMethod, is, contentLength, contentType, queryParams, url, headers, accept,
				authToken, userObj, callback);
	}

	default HttpOperation post(boolean useXMethod, byte[] data, String contentType, KeyValuePair[] queryParams,
			String url, KeyValuePair[] headers, String accept, String authToken, Object userObj,
			HttpCallback callback) {
		return postBytes(useXMethod, data, contentType, queryParams, url, headers, accept, authToken, userObj,
				callback);
	}

	default HttpOperation put(boolean useXMethod, InputStream is, int contentLength, String contentType,
			KeyValuePair[] queryParams, String url, KeyValuePair[] headers, String accept, String authToken,
			Object userObj, HttpCallback callback) {
		return putStream(useXMethod, is, contentLength, contentType, queryParams, url, headers, accept,
				authToken, userObj, callback);
	}

	default HttpOperation put(boolean useXMethod, byte[] data, String contentType, KeyValuePair[] queryParams,
			String url, KeyValuePair[] headers, String accept, String authToken, Object userObj,
			HttpCallback callback) {
		return putBytes(useXMethod, data, contentType, queryParams, url, headers, accept, authToken, userObj,
				callback);
	}

	default HttpOperation postStream(boolean useXMethod, InputStream is, int contentLength, String contentType,
			KeyValuePair[] queryParams, String url, KeyValuePair[] headers, String accept, String authToken,
			Object userObj, HttpCallback callback) {
		return post(useXMethod, is, contentLength, contentType, queryParams, url, headers, accept, authToken,
				userObj, callback);
	}

	default HttpOperation postBytes(boolean useXMethod, byte[] data, String contentType,
			KeyValuePair[] queryParams, String url, KeyValuePair[] headers, String accept, String authToken,
			Object userObj, HttpCallback callback) {
		return post(useXMethod, data, contentType, queryParams, url, headers, accept, authToken, userObj,
				callback);
	}

	default HttpOperation putStream(boolean useXMethod, InputStream is, int contentLength, String contentType,
			KeyValuePair[] queryParams, String url, KeyValuePair[] headers, String accept, String authToken,
			Object userObj, HttpCallback callback) {
		return put(useXMethod, is, contentLength, contentType, queryParams, url, headers, accept, authToken,
				userObj, callback);
	}

	default HttpOperation putBytes(boolean useXMethod, byte[] data, String contentType,
			KeyValuePair[] queryParams, String url, KeyValuePair[] headers, String accept, String authToken,
			Object userObj, HttpCallback callback) {
		return put(useXMethod, data, contentType, queryParams, url, headers, accept, authToken, userObj,
				callback);
	}
}
