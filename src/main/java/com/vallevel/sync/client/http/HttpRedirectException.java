package com.vallevel.sync.client.http;

/**
 * Thrown when the server redirects the request; the message is the URL to use.
 */
public class HttpRedirectException extends BHttpException {

	public HttpRedirectException(int exceptionType, String redirectUrl) {
		super(exceptionType, redirectUrl);
	}

	public String getRedirectUrl() {
		return getMessage();
	}
}
