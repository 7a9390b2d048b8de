package com.bridato.lcc.platform.android;

import android.content.Context;
import android.net.Uri;

import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.HttpManager;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.Platform;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Creates the Android implementations of the platform services; it keeps no state.
 */
public class AndroidPlatformFactory {

	public static Platform createPlatform() {
		return new AndroidPlatform();
	}

	/** Logs at and above the "logLevel" setting (android.util.Log priorities, 4 by default). */
	public static Log createLog(Configuration configuration) {
		return new AndroidLog(configuration);
	}

	public static HttpManager createHttpManager(Configuration configuration, Log log) {
		return new AndroidHttpManager(configuration, log);
	}

	/** Cookies kept in memory and in the app's private file "cookie.store". */
	public static CookieStore createLocalCookieStore(Context context) {
		AndroidLocalCookieStore store = new AndroidLocalCookieStore();
		store.context = context;
		return store;
	}

	/**
	 * Cookies kept by the host app's content provider at uri: writes go to the provider, reads come
	 * from a copy that is filled now and again whenever the provider's data changes.
	 */
	public static CookieStore createRemoteCookieStore(Context context, Uri uri, Log log) {
		AndroidRemoteCookieStore store = new AndroidRemoteCookieStore();
		store.context = context;
		store.uri = uri;
		store.log = log;
		store.cookieStore = new BasicCookieStore();
		AndroidRemoteCookieStore.CookieObserver observer = new AndroidRemoteCookieStore.CookieObserver();
		observer.owner = store;
		context.getContentResolver().registerContentObserver(uri, true, observer);
		observer.onChange(false);
		return store;
	}
}
