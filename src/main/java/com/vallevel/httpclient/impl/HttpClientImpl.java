package com.vallevel.httpclient.impl;

/**
 * Client of the platforms older than Android 4.4. The HttpURLConnection wrapper serves them too:
 * the connection settings (pool size, connect timeout) are the same.
 */
public class HttpClientImpl extends UrlConnectionImpl {

	public HttpClientImpl(int a_MaxConnections, int a_connectTimeoutMillisecs) {
		super(a_MaxConnections, a_connectTimeoutMillisecs);
	}
}
