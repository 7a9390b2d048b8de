package com.bridato.rest;

import com.bridato.http.HttpUtils;
import com.bridato.lcc.LCCObject;
import com.bridato.lcc.platform.KeyValuePair;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Base of the generated resource classes (one class per REST path, e.g.
 * cs.shares.shareuid.Members = "shares/{shareUid}/members"): builds the URL under the configured
 * server and sends one call through the RESTDispatcher. Constructors take (dispatcher, httpUtils,
 * server, version, headers, path values...); a non-null version is put before the path and the
 * headers go with every call.
 */
public abstract class RESTResource {

	protected final RESTDispatcher dispatcher;
	protected final HttpUtils httpUtils;
	protected final String url;
	private final KeyValuePair[] headers;
	private String language;

	protected RESTResource(RESTDispatcher dispatcher, HttpUtils httpUtils, String server, String version,
			KeyValuePair[] headers, String template, String... pathValues) {
		this.dispatcher = dispatcher;
		this.httpUtils = httpUtils;
		this.headers = headers;
		StringBuffer sb = new StringBuffer(server);
		if (version != null) {
			sb.append('/').append(version);
		}
		int v = 0;
		int i = 0;
		sb.append('/');
		while (i < template.length()) {
			char ch = template.charAt(i);
			if (ch == '{') {
				int end = template.indexOf('}', i);
				sb.append(httpUtils.encode(pathValues[v++]));
				i = end + 1;
			} else {
				sb.append(ch);
				i++;
			}
		}
		this.url = sb.toString();
	}

	/** The locale of the DV resources, sent as Accept-Language. */
	protected final void setLanguage(String language) {
		this.language = language;
	}

	public final String getUrl() {
		return url;
	}

	/**
	 * Sends method to this resource's URL. query holds name/value pairs; a null value is left out
	 * and a String[] value gives the name once per element. extraParams is a ready query string
	 * appended as is. The body may be null, a String, a byte[] or an LCCObject (sent as XML).
	 */
	protected final RESTOperation call(String method, boolean useXMethod, Object userObj, RESTCallback callback,
			String authToken, String accept, Object body, String extraParams, Object... query) {
		Vector q = new Vector();
		for (int i = 0; i + 1 < query.length; i += 2) {
			Object value = query[i + 1];
			if (value instanceof String[]) {
				String[] values = (String[]) value;
				for (int j = 0; j < values.length; j++) {
					q.addElement(new KeyValuePair((String) query[i], values[j]));
				}
			} else if (value != null) {
				q.addElement(new KeyValuePair((String) query[i], value.toString()));
			}
		}
		KeyValuePair[] params = new KeyValuePair[q.size()];
		q.copyInto(params);
		String target = url;
		if (extraParams != null && extraParams.length() > 0) {
			target = target + (target.indexOf('?') < 0 ? "?" : "&") + extraParams;
		}
		Vector h = new Vector();
		if (headers != null) {
			for (int i = 0; i < headers.length; i++) {
				h.addElement(headers[i]);
			}
		}
		if (language != null) {
			h.addElement(new KeyValuePair("Accept-Language", language));
		}
		KeyValuePair[] hdrs = new KeyValuePair[h.size()];
		h.copyInto(hdrs);
		byte[] data = null;
		try {
			if (body instanceof byte[]) {
				data = (byte[]) body;
			} else if (body instanceof String) {
				data = ((String) body).getBytes("UTF-8");
			} else if (body instanceof LCCObject) {
				data = ((LCCObject) body).toXml().getBytes("UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		if (data != null) {
			if ("PUT".equals(method)) {
				return dispatcher.putBytes(useXMethod, data, accept, params, target, hdrs, accept, authToken, userObj,
						callback);
			}
			return dispatcher.postBytes(useXMethod, data, accept, params, target, hdrs, accept, authToken, userObj,
					callback);
		}
		if ("POST".equals(method)) {
			return dispatcher.post(useXMethod, params, target, hdrs, accept, authToken, userObj, callback);
		} else if ("PUT".equals(method)) {
			return dispatcher.put(useXMethod, params, target, hdrs, accept, authToken, userObj, callback);
		} else if ("DELETE".equals(method)) {
			return dispatcher.delete(useXMethod, params, target, hdrs, accept, authToken, userObj, callback);
		} else if ("HEAD".equals(method)) {
			return dispatcher.head(useXMethod, params, target, hdrs, accept, authToken, userObj, callback);
		}
		return dispatcher.get(useXMethod, params, target, hdrs, accept, authToken, userObj, callback);
	}
}
