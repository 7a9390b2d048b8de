package com.vallevel.sync.client.http;

/**
 * HTTP transport error: a type (16 communication error, 23 no network, 24 redirect, 25 bad
 * credentials, 26 forbidden, 27 server error, 29 precondition failed, 30 bad content), the HTTP
 * status code when there was a response, and the response content.
 */
public class BHttpException extends Exception {

	private final int exceptionType;
	private final int statusCode;
	private final String content;

	public BHttpException(int exceptionType, String message) {
		this(exceptionType, -1, message, null);
	}

	public BHttpException(int exceptionType, int statusCode, String message) {
		this(exceptionType, statusCode, message, null);
	}

	public BHttpException(int exceptionType, int statusCode, String message, String content) {
		super(message);
		this.exceptionType = exceptionType;
		this.statusCode = statusCode;
		this.content = content;
	}

	public int getExceptionType() {
		return exceptionType;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getContent() {
		return content;
	}
}
