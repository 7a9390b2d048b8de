/*
 * Carries an integer error kind, an optional status code and an optional error body alongside the
 * usual IOException message, so callers that catch IOException can still read all three back
 * through the getters.
 */
package com.vallevel.service;

import java.io.IOException;

/* Custom exception defined in upper layers
 * must inherit from this class.
 * */
public abstract class BCoreException extends IOException
{
	private int _exceptionType;
	private int _nStatusCode;
	private String _errorContent;
	
	/**
	 * The status code is left at the int default of 0 here, while the constructor that takes only
	 * a message sets it to -1; only the last constructor lets the error content be anything other
	 * than an empty string.
	 */
	public BCoreException(int a_iExceptionType)
	{
		super();
		_exceptionType = a_iExceptionType;
		_errorContent = new String();
	}
	
	public BCoreException(int a_iExceptionType, int a_iStatusCode)
	{
		super();
		_exceptionType = a_iExceptionType;
		_nStatusCode = a_iStatusCode;
		_errorContent = new String();
	}
	
	public BCoreException(int a_iExceptionType, String detailMessage)
	{
		super(detailMessage);
		_exceptionType = a_iExceptionType;
		_nStatusCode = -1;
		_errorContent = new String();
	}
	
	public BCoreException(int a_iExceptionType, int a_iStatusCode, String detailMessage)
	{
		super(detailMessage);
		_exceptionType = a_iExceptionType;
		_nStatusCode = a_iStatusCode;
		_errorContent = new String();
	}

	public BCoreException(int a_iExceptionType, int a_iStatusCode, String detailMessage, String a_errorContent)
	{
		super(detailMessage);
		_exceptionType = a_iExceptionType;
		_nStatusCode = a_iStatusCode;
		_errorContent = a_errorContent;
	}

	public int getExceptionType()
	{
		return _exceptionType;
	}
	
	public int getStatusCode()
	{
		return _nStatusCode;
	}
	
	public String getErrorContent()
	{
		return _errorContent;
	}
}
