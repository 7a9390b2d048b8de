package com.bridato.http;

import com.bridato.lcc.platform.KeyValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * URL encoding and request signing for the REST resources. A request is signed only when the
 * library holds a signing key: the Authorization value is then
 * "HMAC keyId:base64(HMAC-SHA256(secret, METHOD\nurl\nsorted query))".
 */
public class HttpUtils {

	private final String keyId;
	private final String secret;

	public HttpUtils() {
		this(null, null);
	}

	public HttpUtils(String keyId, String secret) {
		this.keyId = keyId;
		this.secret = secret;
	}

	/** URL-encodes (UTF-8) a path segment or query value; a space becomes %20. */
	public String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The Authorization value for a signed call, or null when there is no signing key (or a
	 * per-call keyId/secret pair given in place of the library's).
	 */
	public String getAuthorizationHeader(String method, String uri, KeyValuePair[] queryParams, String keyId, String secret) {
		String k = keyId != null ? keyId : this.keyId;
		String s = secret != null ? secret : this.secret;
		if (k == null || s == null) {
			return null;
		}
		StringBuffer text = new StringBuffer(method).append('\n').append(uri).append('\n');
		if (queryParams != null) {
			KeyValuePair[] sorted = queryParams.clone();
			Arrays.sort(sorted, new Comparator<KeyValuePair>() {
				public int compare(KeyValuePair x, KeyValuePair y) {
					return x.getKey().compareTo(y.getKey());
				}
			});
			for (int i = 0; i < sorted.length; i++) {
				text.append(i > 0 ? "&" : "").append(sorted[i].getKey()).append('=').append(sorted[i].getValue());
			}
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(s.getBytes("UTF-8"), "HmacSHA256"));
			byte[] sig = mac.doFinal(text.toString().getBytes("UTF-8"));
			return "HMAC " + k + ":" + android.util.Base64.encodeToString(sig, android.util.Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
