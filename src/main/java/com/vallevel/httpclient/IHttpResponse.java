package com.vallevel.httpclient;

import java.io.InputStream;
import java.util.Map;

/**
 * Abstract interface for a generic HTTP response
 * 
 */
public interface IHttpResponse {

	/**
	 * Return Headers response. Returns NULL on error
	 * 
	 * @return Map<String,String> or NULL
	 */
	public Map<String, String> getResponseHeaders();

	/**
	 * Return the status code
	 * 
	 * @return status code or 0 on error
	 */
	public int getStatusCode();

	/**
	 * return the response content (also when error)
	 * 
	 * @return content InputStream
	 */
	public InputStream getContent();

	/**
	 * Close the connection
	 */
	public void close();

}
