package com.vallevel.sync.client.http;

import android.content.Context;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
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
			List<SerializableCookie> list = (List<SerializableCookie>) ois.readObject();
			ois.close();
			for (SerializableCookie c : list) {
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
			List<SerializableCookie> list = new ArrayList<SerializableCookie>();
			for (Cookie c : cookieMap.values()) {
				list.add(new SerializableCookie(c));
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

	/**
	 * Serializable holder for a cookie. Only the listed fields are written, and they are restored as a
	 * BasicClientCookie, so any other attributes or cookie subtype are lost.
	 */
	static class SerializableCookie implements Serializable {
		private static final long serialVersionUID = 1559103655681236818L;
		private Cookie mCookie;

		public SerializableCookie(Cookie cookie) {
			mCookie = cookie;
		}

		public Cookie getCookie() {
			return mCookie;
		}

		/**
		 * The write order must match readObject exactly, since the fields are read back by position.
		 */
		private void writeObject(ObjectOutputStream out)
				throws IOException {
			out.writeObject(mCookie.getName());
			out.writeObject(mCookie.getValue());
			out.writeInt(mCookie.getVersion());
			out.writeObject(mCookie.getDomain());
			out.writeObject(mCookie.getPath());
			out.writeObject(mCookie.getExpiryDate());
			out.writeObject(mCookie.getComment());
			out.writeBoolean(mCookie.isSecure());
		}

		private void readObject(ObjectInputStream in)
				throws ClassNotFoundException, IOException {
			String name = (String) in.readObject();
			String value = (String) in.readObject();
			BasicClientCookie cookie = new BasicClientCookie(name, value);
			cookie.setVersion(in.readInt());
			cookie.setDomain((String) in
					.readObject());
			cookie.setPath((String) in.readObject());
			cookie.setExpiryDate((Date) in
					.readObject());
			cookie
					.setComment((String) in.readObject());
			cookie.setSecure(in.readBoolean());
			// The restored cookie is always a BasicClientCookie, whatever type was written.
			mCookie = cookie;
		}
	}
}
