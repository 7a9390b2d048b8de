package com.vallevel.service.request.connector;

/**
 * Response of a queued request as handed back to its helper: request type, HTTP status, body and
 * error type.
 */
public interface IResponse {
	public int getRequestType();

	public int getStatus();

	public String getResponseValue();

	public int getErrorType();

	public String getErrorMessage();
}
