package com.bridato.lcc.platform.common;

import com.bridato.lcc.platform.KeyValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * Query-string helper of HttpManagerImpl.
 */
public class HttpUtils {

	/**
	 * Joins the KeyValuePairs of params as key=value with '&amp;', skipping null values, and
	 * URL-encodes (UTF-8) both sides when encode is true.
	 */
	public String toQueryString(Vector params, boolean encode) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < params.size(); i++) {
			KeyValuePair p = (KeyValuePair) params.elementAt(i);
			if (p.getValue() == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(encode ? encode(p.getKey()) : p.getKey()).append('=')
					.append(encode ? encode(p.getValue()) : p.getValue());
		}
		return sb.toString();
	}

	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
