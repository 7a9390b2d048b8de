/*
 * Defines the per-connection transport settings: retries and delays, feature flags, timeouts,
 * headers, user agent, content type and cookie handling. BHttpConnection reads the connect timeout
 * and the SSL, keep-alive, trace and cookie flags, and calls setExtraParams with response headers
 * when tracing or cookies are on.
 */
package com.vallevel.sync.client.http;

import android.content.Context;

import java.util.Map;

import org.apache.http.impl.client.DefaultHttpClient;

public interface ITransportParams {
    
    /**
     * Receives one entry per response header name, with the last value for that name.
     */
    public void setExtraParams(Map<String, String> extraParams);
    public void setupAuthentication(DefaultHttpClient httpClient);
    
    public int getMaxRetries();
    public int getMinDelay();
    public int getMaxDelay();
    
    public boolean isGzipEnabled();
    public boolean isCompressionEnabled();
    public boolean isTraceEnabled();
    public boolean isKeepAlive();
    public boolean isAllowEmptyResponse(); 
    public boolean isSslEnabled();
    public boolean isUseCookies();

    public int getSocketTimeout();
    public int getConnectTimeout();
    public int getRequestTimeout();
        
    public Map<String, String> getHeaders();
    public String getUserAgent();
    public String getContentType();

    public void loadCookies(Context context);
    public boolean isPersistCookies();

    public int getMaxAttempts();
    public int getCurrentAttempt();
    
    public void applyCookies(Context context, DefaultHttpClient httpClient);
    /**
     * Called after every response with its status code, before the status is checked, and may
     * throw BHttpException.
     */
    public void saveResponseCookies(Context context, DefaultHttpClient httpClient, int responseCode) throws BHttpException;
    public String getCookieDebugString();
}
