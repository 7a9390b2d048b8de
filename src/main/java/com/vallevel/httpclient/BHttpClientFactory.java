/*
 * Picks an HTTP client by platform level, handing both arguments unchanged to whichever
 * implementation create builds.
 */
package com.vallevel.httpclient;

import android.os.Build;

import com.vallevel.httpclient.impl.HttpClientImpl;
import com.vallevel.httpclient.impl.UrlConnectionImpl;
import com.vallevel.tools.VersionTools;

public class BHttpClientFactory {
	public static IHttpClient create(int maxConCount, int timeoutInMillis) {
		IHttpClient httpClient;

		// KITKAT is API level 19, so level 19 or above gets UrlConnectionImpl and level 18 or
		// below gets HttpClientImpl.
		if (VersionTools.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
			// Android 4.4+
			httpClient = new UrlConnectionImpl(maxConCount, timeoutInMillis);
		} else {
			// older than Android 4.4
			httpClient = new HttpClientImpl(maxConCount, timeoutInMillis);

		}
		return httpClient;
	}

	public interface IHttpClientFactory {
		public IHttpClient createClient();
	}

}
