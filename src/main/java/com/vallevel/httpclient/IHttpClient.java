package com.vallevel.httpclient;

import com.vallevel.tools.IoUtils.IStreamCopyListener;

import java.io.InputStream;
import java.util.Map;

/**
 * Abstract interface for a generic HTTP client
 * 
 */
public interface IHttpClient {

	/**
	 * Do GET request
	 * 
	 * @param a_Url
	 * @param a_Headers
	 * @return IHttpResponse
	 */
	public IHttpResponse get(String a_Url, Map<String, String> a_Headers);

	/**
	 * Do POST request
	 * 
	 * @param a_Url
	 * @param a_Headers
	 * @param data
	 * @param dataLength
	 * @param listener
	 * @return IHttpResponse
	 */
	public IHttpResponse post(String a_Url, Map<String, String> a_Headers,
			InputStream data, long dataLength,
			IStreamCopyListener listener);

	/**
	 * Cancel the current request
	 */
	public void cancel();

	/**
	 * Set the credentials used for Basic authentication
	 * 
	 * @param a_Username
	 * @param a_Password
	 */
	public void setCredentials(String a_Username, String a_Password);

	/**
	 * Set the client to send Basic credentials with the first request,
	 * without waiting for an authentication challenge.
	 * 
	 * @param enabled
	 */
	public void setSendFirstBasicAuthentication(boolean enabled);

	/**
	 * Do DELETE request
	 * 
	 * @param a_Url
	 * @param a_Headers
	 * @return IHttpResponse
	 */
	public IHttpResponse delete(String a_Url, Map<String, String> a_Headers);

	/**
	 * Do PUT request
	 * 
	 * @param a_Url
	 * @param a_Headers
	 * @param data
	 * @param dataLength
	 * @param listener
	 * @return IHttpResponse
	 */
	public IHttpResponse put(String a_Url, Map<String, String> a_Headers,
			InputStream data, long dataLength, IStreamCopyListener listener);

}
