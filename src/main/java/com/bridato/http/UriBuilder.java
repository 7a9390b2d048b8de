package com.bridato.http;

import com.bridato.lcc.platform.KeyValuePair;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Joins path segments with '/' and fills their {name} placeholders when the URI is built.
 */
public class UriBuilder {

	private final HttpUtils httpUtils;
	private final Vector segments = new Vector();

	public UriBuilder(HttpUtils httpUtils) {
		this.httpUtils = httpUtils;
	}

	public void addPathSegment(String segment) {
		segments.addElement(segment);
	}

	/**
	 * pathParams fills {name} placeholders (values URL-encoded); queryParams, when given, are
	 * appended as the query string.
	 */
	public String buildUri(Hashtable pathParams, KeyValuePair[] queryParams) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < segments.size(); i++) {
			String s = (String) segments.elementAt(i);
			if (i > 0 && sb.charAt(sb.length() - 1) != '/') {
				sb.append('/');
			}
			int p = 0;
			while (p < s.length()) {
				int open = s.indexOf('{', p);
				int close = open < 0 ? -1 : s.indexOf('}', open);
				if (open < 0 || close < 0) {
					sb.append(s.substring(p));
					break;
				}
				sb.append(s.substring(p, open));
				Object value = pathParams == null ? null : pathParams.get(s.substring(open + 1, close));
				if (value == null) {
					throw new IllegalArgumentException("No value for " + s.substring(open, close + 1));
				}
				sb.append(httpUtils.encode(value.toString()));
				p = close + 1;
			}
		}
		if (queryParams != null) {
			for (int i = 0; i < queryParams.length; i++) {
				sb.append(i == 0 ? '?' : '&').append(httpUtils.encode(queryParams[i].getKey())).append('=')
						.append(httpUtils.encode(queryParams[i].getValue()));
			}
		}
		return sb.toString();
	}
}
