/*
 * Serializable value holder for one request's outcome: request type, status, response text, error
 * type and error message, each read and written through a plain getter and setter pair.
 */
package com.vallevel.service.request.connector;

import java.io.Serializable;

@SuppressWarnings("serial")
public class RequestResponse implements IResponse, Serializable {
	/**
	 * Fixed serial version; changing it stops earlier serialized instances from deserializing.
	 */
	private static final long serialVersionUID = 10001L;

	private int _requestType;
	private int _status;
	private String _responseValue;
	private int _errorType;
	private String _errorMessage;

	public void setRequestType(int requestType) {
		this._requestType = requestType;
	}

	public int getRequestType() {
		return this._requestType;
	}

	public int getStatus() {
		return this._status;
	}

	public void setStatus(int status) {
		this._status = status;
	}

	public void setResponseValue(String responseValue) {
		this._responseValue = responseValue;
	}

	public String getResponseValue() {
		return this._responseValue;
	}

	public void setErrorType(int errorType) {
	  this._errorType = errorType;
	}
	
	public int getErrorType() {
	  return this._errorType;
	}
	
	public void setErrorMessage(String errorMessage) {
	  this._errorMessage = errorMessage;
	}
	
	public String getErrorMessage() {
	  return this._errorMessage;
	}
}
