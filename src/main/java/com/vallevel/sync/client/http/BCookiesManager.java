package com.vallevel.sync.client.http;

import android.content.Context;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the server's cookies by name and stores them in the app file "synccookies" between
 * sessions.
 */
public class BCookiesManager {

	private static final String FILE = "synccookies";

	final Map<String, Cookie> cookieMap = new LinkedHashMap<String, Cookie>();

	public final Map<String, Cookie> getCookies() {
		return cookieMap;
	}

	public final void setCookies(Map<String, Cookie> cookies) {
		cookieMap.clear();
		if (cookies != null) {
			cookieMap.putAll(cookies);
		}
	}

	/** Replaces the cookies held with those stored; nothing stored leaves none. */
	@SuppressWarnings("unchecked")
	public final void loadCookies(Context context) {
		cookieMap.clear();
		try {
			FileInputStream in = context.openFileInput(FILE);
			ObjectInputStream ois = new ObjectInputStream(in);
			List<BCookiesManager$SerializableCookie> list = (List<BCookiesManager$SerializableCookie>) ois.readObject();
			ois.close();
			for (BCookiesManager$SerializableCookie c : list) {
				cookieMap.put(c.getCookie().getName(), c.getCookie());
			}
		} catch (Exception e) {
			// no stored cookies
		}
	}

	/** Takes the cookies that a client holds. */
	public final void loadCookies(DefaultHttpClient httpClient) {
		for (Cookie cookie : httpClient.getCookieStore().getCookies()) {
			cookieMap.put(cookie.getName(), cookie);
		}
	}

	public final void saveCookies(Context context) {
		try {
			List<BCookiesManager$SerializableCookie> list = new ArrayList<BCookiesManager$SerializableCookie>();
			for (Cookie c : cookieMap.values()) {
				list.add(new BCookiesManager$SerializableCookie(c));
			}
			FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(out);
			oos.writeObject(list);
			oos.close();
		} catch (Exception e) {
			android.util.Log.e("SYNC", "BCookiesManager - saveCookies", e);
		}
	}

	/** Puts the cookies held into the client's cookie store. */
	public final void applyCookies(DefaultHttpClient httpClient) {
		for (Cookie c : cookieMap.values()) {
			httpClient.getCookieStore().addCookie(c);
		}
	}
}
