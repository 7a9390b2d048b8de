/*
 * Turns the arguments of each HTTP verb call into a method, a final URL, a header array and at
 * most one body, then passes them to the subclass's executeRequest. Each public verb method only
 * fixes the method name and which body slot is filled, then delegates to createOperation. That
 * method can tunnel the verb through POST with an override header. It places query parameters in
 * the URL or in a form-encoded body and adds content headers. When the configuration enables it,
 * it also merges in an authorization header built from a template and the token. The log and
 * configuration fields must be set before any request, because both are used unconditionally.
 */
package com.bridato.lcc.platform.common;

import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.HttpCallback;
import com.bridato.lcc.platform.HttpManager;
import com.bridato.lcc.platform.HttpOperation;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.Log;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public abstract class HttpManagerImpl implements HttpManager {
	
	protected Log log;
	public Configuration configuration;
	private HttpUtils httpUtils = new HttpUtils();
	
    /**
     * 
     * @param useXMethod whether to send the method in the override header and use POST
     * @param normalMethod the HTTP method of the request
     * @param data byte array will be used as body with content-type
     * @param is stream used as body when no byte array is given
     * @param contentLength length of the stream body, negative to omit the header
     * @param contentType must match the body content type (character set for example)
     * @param queryParams these will become the &lt;key&gt;=&lt;value&gt;
     * @param url the base url WITHOUT the params
     * @param headers user defined http header information
     * @param accept &lt;mime-type&gt; to specify the expected typ of the output
     * @param authToken the token to be used during authentication / authorization
     * @param userObj object used by the http callback method
     * @param callback the listener for notifications to be sent when processing is done.
     * 
     * @return HttpOperation the operation created for the request.
     */
    protected final HttpOperation createOperation(boolean useXMethod, String normalMethod,
									 byte[] data, InputStream is, int contentLength, String contentType,
                                     KeyValuePair[] queryParams, String url,
                                     KeyValuePair[] headers, String accept, String authToken, Object userObj,
                                     HttpCallback callback) {
    	
    	// Only the token's presence is logged, as "***"; the later log lines mask it the same way.
    	log.verbose("HttpManagerImpl", "handleRequest(" + useXMethod + ", " + normalMethod + ", "
                                                 + data + ", " + contentLength + ", " + contentType + ", " + url
                                                 + ", " + accept + ", " + (authToken == null ? null : "***") + ", " + userObj + ", " + callback);
        if (headers != null) {
            for (int i = 0; i < headers.length; ++i) {
            	log.verbose("HttpManagerImpl", " header: " + headers[i].toString());
            }
        }
        if (queryParams != null) {
            for (int i = 0; i < queryParams.length; ++i) {
            	log.verbose("HttpManagerImpl", " param: " + queryParams[i].toString());
            }
        }
        
        // collect the request headers, including Content-length & Content-Type when there is a body
        Vector h = new Vector();
		
        // With useXMethod the request goes out as POST, and the real verb travels in
        // X-Http-Method-Override, which is added first so it comes before the user headers. The
        // GET/HEAD/DELETE check below then sees POST, not the original verb.
        String method = normalMethod;
        if (useXMethod) {
            h.addElement(new KeyValuePair( "X-Http-Method-Override", normalMethod));
            method = "POST";
        }
        
        // the user provided headers
        if (headers != null) {
            for (int i=0; i < headers.length; i++) {
            	// User headers with a null value are dropped rather than sent.
            	if (headers[i].getValue() != null) {
            		h.addElement(headers[i]);
            	}
            }
        }
     
        byte[] content = null;
        InputStream body = null;
        
        String qp = null;
        // An empty parameter array is treated like null, so qp stays null and neither the URL nor
        // the body changes.
        if ((queryParams != null) && (queryParams.length != 0)) {
            Vector queryParamVector = new Vector(queryParams.length);
            for (int i=0; i < queryParams.length; i++) {
                queryParamVector.addElement(queryParams[i]);
            }
            qp = httpUtils.toQueryString(queryParamVector, true);
        }
        
        // A byte body takes precedence over a stream. With either kind of body, the query string
        // always goes on the URL because the body slot is already taken.
        if (data != null) {
            h.addElement(new KeyValuePair("Content-length", String.valueOf(data.length)));
            h.addElement(new KeyValuePair("Content-Type", contentType));
            content = data;
            if (qp != null) {
                url = url + "?" + qp;
            }
        } else if (is != null) {
        	// A negative length leaves out the Content-length header, for example -1 for a stream
        	// whose size is unknown.
        	if (contentLength >= 0) {
        		h.addElement(new KeyValuePair("Content-length", String.valueOf(contentLength)));
        	}
            h.addElement(new KeyValuePair("Content-Type", contentType));
            body = is;
            if (qp != null) {
                url = url + "?" + qp;
            }
        } else if (qp != null) {
            // With no body, parameters go on the URL for GET, HEAD and DELETE. For any other
            // method they become a form-encoded body. That includes a GET tunneled by useXMethod,
            // which sends its parameters in the POST body instead of the URL.
            if ("GET".equals(method) || "HEAD".equals(method) || "DELETE".equals(method)) {
                url = url + "?" + qp;
            } else {
                content = qp.getBytes();
                h.addElement(new KeyValuePair("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8"));
                // Content-length is the byte count of the encoded query string.
                h.addElement(new KeyValuePair("Content-length", String.valueOf(content.length)));
            }
        }

        if (accept != null) {
            // add accept header
            h.addElement(new KeyValuePair("Accept", accept));
        }
        
        log.verbose("HttpManagerImpl", "authToken = " + (authToken == null ? null : "***"));
        
        // The header is added only when sendAuthorizationHeader is "true" in any case and the
        // token is non-empty. The header name and the value template, holding the {token}
        // placeholder, come from the configuration.
        if ("true".equalsIgnoreCase(configuration.getProperty("sendAuthorizationHeader"))) {
        	log.verbose("HttpManagerImpl", "Sending authorization header");
        	
        	String headerKey = configuration.getProperty("authorizationHttpHeaderName");
			String headerValue = configuration.getProperty("authorizationHttpHeaderValue");
			KeyValuePair existingHeader = null;
			
            if ((authToken != null) && (authToken.length() != 0)) {
            	log.verbose("HttpManagerImpl", "Adding: " + headerKey + " = " + replaceToken(headerValue, "{token}", "***"));
            	// check for an existing header to append
            	for (Enumeration eh=h.elements(); eh.hasMoreElements();) {
            		KeyValuePair nextHeader = (KeyValuePair)eh.nextElement();
            		if (nextHeader.getKey().equalsIgnoreCase(headerKey)) {
            			existingHeader = nextHeader;
            			h.removeElement(nextHeader);
            			break;
            		}
            	}
            	StringBuffer newHeaderValue = new StringBuffer();
            	// Values are joined with ", ". For example, an existing header "Basic x" and
            	// template "Bearer {token}" with token t give "Basic x, Bearer t".
            	if (existingHeader != null) {
            		newHeaderValue.append(existingHeader.getValue()).append(", ");
            	}
            	newHeaderValue.append(replaceToken(headerValue, "{token}", authToken));
                // The merged header is appended at the end, so it now comes after headers that
                // followed the original.
                h.addElement(new KeyValuePair(headerKey, newHeaderValue.toString()));
            }
        }
        
        // Vector order is kept: the override header, then user headers, content headers, Accept,
        // and finally authorization.
        KeyValuePair[] result = new KeyValuePair[h.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (KeyValuePair)h.elementAt(i);
        }

        // At most one of body and content is non-null, and the URL already carries any query
        // string that was not sent as the body.
        return executeRequest(method, url, result, body, content, callback);
    }

	@Override
	public HttpOperation post(boolean useXMethod, KeyValuePair[] queryParams, String url,
							KeyValuePair[] headers, String accept, String authToken,
							Object userObj, HttpCallback callback) {
		// With neither data nor a stream, POST always sends the query parameters as a form-encoded
		// body.
		return createOperation(useXMethod, "POST",
				null, null, 0, null,
				queryParams, url, headers, accept, authToken, userObj, callback);
	}

	@Override
	public HttpOperation postStream(boolean useXMethod, InputStream is, int contentLength,
			String contentType, KeyValuePair[] queryParams, String url,
			KeyValuePair[] headers, String accept, String authToken,
			Object userObj, HttpCallback callback) {
		return createOperation(useXMethod, "POST",
				null, is, contentLength, contentType,
				queryParams, url, headers, accept, authToken, userObj, callback);
	}

	@Override
	public HttpOperation postBytes(boolean useXMethod, byte[] data,
			String contentType, KeyValuePair[] queryParams, String url,
			KeyValuePair[] headers, String accept, String authToken,
			Object userObj, HttpCallback callback) {
		// The length of 0 is never read, because only the stream branch uses contentLength.
		return createOperation(useXMethod, "POST",
				data, null, 0, contentType,
				queryParams, url, headers, accept, authToken, userObj, callback);
	}

	@Override
	public HttpOperation put(boolean useXMethod, KeyValuePair[] queryParams, String url,
			KeyValuePair[] headers, String accept, String authToken,
			Object userObj, HttpCallback callback) {
		// Like post, this sends the query parameters as a form-encoded body when present.
		return createOperation(useXMethod, "PUT",
				null, null, 0, null,
				queryParams, url, headers, accept, authToken, userObj, callback);
	}

	@Override
	public HttpOperation putStream(boolean useXMethod, InputStream is, int contentLength,
			String contentType, KeyValuePair[] queryParams, String url,
			KeyValuePair[] headers, String accept, String authToken,
			Object userObj, HttpCallback callback) {
		return createOperation(useXMethod, "PUT",
				null, is, contentLength, contentType,
				queryParams, url, headers, accept, authToken, userObj, callback);
	}

	@Override
	public HttpOperation putBytes(boolean useXMethod, byte[] data,
			String contentType, KeyValuePair[] queryParams, String url,
			KeyValuePair[] headers, String accept, String authToken,
			Object userObj, HttpCallback callback) {
		return createOperation(useXMethod, "PUT",
				data, null, 0, contentType,
				queryParams, url, headers, accept, authToken, userObj, callback);
	}

	@Override
	public HttpOperation get(boolean useXMethod, KeyValuePair[] queryParams, String url,
			KeyValuePair[] headers, String accept, String authToken,
			Object userObj, HttpCallback callback) {
		// GET puts query parameters on the URL, unless useXMethod turns it into a POST that
		// carries them in the body.
		return createOperation(useXMethod, "GET",
				null, null, 0, null,
				queryParams, url, headers, accept, authToken, userObj, callback);
	}

	@Override
	public HttpOperation head(boolean useXMethod, KeyValuePair[] queryParams, String url,
			KeyValuePair[] headers, String accept, String authToken,
			Object userObj, HttpCallback callback) {
		// HEAD keeps parameters on the URL the same way GET does, unless it is tunneled.
		return createOperation(useXMethod, "HEAD",
				null, null, 0, null,
				queryParams, url, headers, accept, authToken, userObj, callback);
	}

	@Override
	public HttpOperation delete(boolean useXMethod, KeyValuePair[] queryParams, String url,
			KeyValuePair[] headers, String accept, String authToken,
			Object userObj, HttpCallback callback) {
		// DELETE also keeps parameters on the URL unless useXMethod makes it a POST.
		return createOperation(useXMethod, "DELETE",
				null, null, 0, null,
				queryParams, url, headers, accept, authToken, userObj, callback);
	}
		
	/**
	 * Subclasses perform the request. At most one of is and data is non-null, and the headers
	 * arrive already merged and ordered.
	 */
	protected abstract HttpOperation executeRequest(String method, String url,
			KeyValuePair[] headers, InputStream is, byte[] data,
			HttpCallback callback);
	
	/**
	 * Replaces every occurrence of token in source; for example, "Bearer {token}" with "***" gives
	 * "Bearer ***". A null source throws NullPointerException.
	 */
	private static final String replaceToken(String source, String token, String value) {
		int index = -1;
		int fromIndex = 0;
		while ((index = source.indexOf(token, fromIndex)) != -1) {
			source = source.substring(0, index) + value + source.substring(index + token.length());
			// Scanning resumes after the inserted value, so a value that itself contains the token
			// is not replaced again. For example, "a{token}" with value "{token}!" becomes
			// "a{token}!" and the loop stops.
			fromIndex = index + value.length();
		}
		return source;
	}

}
