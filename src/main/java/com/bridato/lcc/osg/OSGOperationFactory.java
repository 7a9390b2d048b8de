package com.bridato.lcc.osg;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.Platform;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTDispatcher;

/**
 * Builds object-storage operations for one user against the configured "defaultServer".
 */
public class OSGOperationFactory {

	final RESTDispatcher dispatcher;
	final HttpUtils httpUtils;
	final Platform platform;
	final Log log;
	private final Configuration configuration;
	private final String userUid;
	private final String credentials;

	public OSGOperationFactory(RESTDispatcher dispatcher, HttpUtils httpUtils, Platform platform, Log log,
			Configuration configuration, String userUid, String credentials) {
		this.dispatcher = dispatcher;
		this.httpUtils = httpUtils;
		this.platform = platform;
		this.log = log;
		this.configuration = configuration;
		this.userUid = userUid;
		this.credentials = credentials;
	}

	/** The Accept value of every object-storage call. */
	static String defaultOptions() {
		return "application/json";
	}

	final String getBaseUrl() {
		return configuration.getStringValue("defaultServer");
	}

	final String getUserUid() {
		return userUid;
	}

	/** The access token sent with every call. */
	final String getCredentials() {
		return credentials;
	}

	final void handleError(Throwable e, LCCCallback callback) {
		callback.onError(ThrowableMapper.map(e));
	}

	/**
	 * Uploads the local file and runs the upload at once; the Content stored reaches the callback.
	 * A resumable upload goes in chunks of chunkSize bytes (all at once when 0 or less), checked
	 * against the server's SHA-256 ETags when checksumRequired; running the returned operation
	 * again after a failure resumes it.
	 */
	public UploadOperation upload(String localFilePath, String contentType, boolean resumable, int chunkSize,
			boolean checksumRequired, String expectedChecksum, Object requestTag, LCCCallback callback) {
		UploadOperation operation = new UploadOperation(this, localFilePath, contentType, resumable, chunkSize,
				expectedChecksum);
		operation.checksumRequired = checksumRequired;
		operation.requestTag = requestTag;
		operation.callback = callback;
		operation.run();
		return operation;
	}
}
