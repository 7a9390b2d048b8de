/*
 * Keeps cookies in a content provider at a URI but serves reads from an in-memory
 * BasicCookieStore. addCookie, clearExpired and clear go straight to the provider through the
 * content resolver, while getCookies reads only the local copy. The nested observer rebuilds that
 * copy from a query of every provider row each time its onChange runs. A write therefore shows up
 * in getCookies only after onChange has run. The package-visible fields, including the observer's
 * owner, must all be set before any call.
 */
package com.bridato.lcc.platform.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.bridato.lcc.platform.Log;

import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

class AndroidRemoteCookieStore
implements CookieStore {
    // In-memory copy of the remote cookies, used only for reading from
    BasicCookieStore cookieStore;
    Context context = null;
    Uri uri;
    Log log;

    /* (non-Javadoc)
     * @see org.apache.http.client.CookieStore#addCookie(org.apache.http.cookie.Cookie)
     */
    @Override
    public void addCookie(Cookie cookie) {
        SerializableCookie sc = new SerializableCookie(cookie);
        log.verbose("AndroidRemoteCookieStore","Adding Cookie: " + sc.toString());
        ContentValues newCookie = new ContentValues();
        // Ports are stored as one comma-separated string, so {80, 443} becomes "80,443" once the
        // loop's trailing comma is deleted. A null or empty port array stores null.
        StringBuffer portBuffer = null;
        if (sc.getPorts() != null) {
            if (sc.getPorts().length > 0) {
                portBuffer = new StringBuffer();
                for (int port : sc.getPorts()) {
                    portBuffer.append(port).append(",");
                }
                portBuffer.deleteCharAt(portBuffer.length()-1);
            }
        }
        newCookie.put("name", sc.getName());
        newCookie.put("value", sc.getValue());
        newCookie.put("comment", sc.getComment());
        newCookie.put("commentUrl", sc.getCommentURL());
        // Expiry is stored as epoch milliseconds, or null for a cookie without one. clearExpired
        // compares against this column.
        newCookie.put("expiryDate", (sc.getExpiryDate() == null ? null : sc.getExpiryDate().getTime()));
        // Booleans are stored as the strings "true" or "false", and the observer reads them back
        // ignoring case.
        newCookie.put("persistent", String.valueOf(sc.isPersistent()));
        newCookie.put("domain", sc.getDomain());
        newCookie.put("path", sc.getPath());
        newCookie.put("ports", (portBuffer == null ? null: portBuffer.toString()));
        newCookie.put("secure", String.valueOf(sc.isSecure()));
        newCookie.put("version", sc.getVersion());
        // The in-memory copy is not changed here; the cookie appears in getCookies only after the
        // observer refills the copy.
        context.getContentResolver().insert(uri, newCookie);
    }

    /* (non-Javadoc)
     * @see org.apache.http.client.CookieStore#getCookies()
     */
    @Override
    public List<Cookie> getCookies() {
        log.verbose("AndroidRemoteCookieStore","Getting cookies");
        // This reads only the local copy, so provider rows changed since the last onChange are not
        // reflected.
        return cookieStore.getCookies();
    }

    /* (non-Javadoc)
     * @see org.apache.http.client.CookieStore#clearExpired(java.util.Date)
     */
    @Override
    public boolean clearExpired(Date date) {
        log.verbose("AndroidRemoteCookieStore","Clearing expired cookies");
        // Only rows whose expiryDate is at or before the given date are deleted. True is returned
        // when any row was removed.
        int rows = context.getContentResolver().delete(uri,
                "expiryDate IS NOT NULL AND expiryDate <= CAST(? AS INTEGER)", new String[] { String.valueOf(date.getTime()) });
        return (rows > 0);
    }

    /* (non-Javadoc)
     * @see org.apache.http.client.CookieStore#clear()
     */
    @Override
    public void clear() {
        log.verbose("AndroidRemoteCookieStore","Clearing cookie store");
        // A null selection deletes every row the provider serves at this URI. The local copy stays
        // as it is until the observer runs.
        context.getContentResolver().delete(uri, null, null);
    }

	public static class CookieObserver extends ContentObserver {

		protected CookieObserver() {
			// With a null Handler, notifications are delivered directly rather than posted to a
			// Handler.
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Cookie store updated;
			owner.log.verbose("AndroidRemoteCookieStore","Cookie store updated");
			// The copy is emptied before the query runs. During the refill, or if the query
			// returns null, readers see fewer cookies or none.
			owner.cookieStore.clear();
			owner.log.verbose("AndroidRemoteCookieStore","Filling Cookie Store");
			Cursor cursor = owner.context.getContentResolver().query(owner.uri, null, null, null, null);
			if (cursor != null) {
				owner.log.verbose("AndroidRemoteCookieStore","Number of cookies: " + cursor.getCount());
				try {
				while (cursor.moveToNext()) {
					final String name = cursor.getString(cursor.getColumnIndex("name"));
					final String value = cursor.getString(cursor.getColumnIndex("value"));
					final String comment = cursor.getString(cursor.getColumnIndex("comment"));
					final String commentURL = cursor.getString(cursor.getColumnIndex("commentUrl"));
					Date expiryDate = null;
					// The column is first tested as a string, so a null value gives a cookie with
					// no expiry date instead of a value read through getLong.
					if (cursor.getString(cursor.getColumnIndex("expiryDate")) != null) {
						expiryDate = new Date(cursor.getLong(cursor.getColumnIndex("expiryDate")));
					}
					final boolean persistent = "true".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("persistent")));
					final String domain = cursor.getString(cursor.getColumnIndex("domain"));
					final String path = cursor.getString(cursor.getColumnIndex("path"));
					String portString = cursor.getString(cursor.getColumnIndex("ports"));
					final boolean secure = "true".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("secure")));
					final int version = cursor.getInt(cursor.getColumnIndex("version"));
					int[] ports = null;
					// This reverses the encoding in addCookie: "80,443" splits into {80, 443},
					// while null or "" leaves ports null. A non-numeric entry makes parseInt throw
					// out of onChange.
					if ((portString != null) && (!"".equals(portString))) {
						String[] portStrings = portString.split(",");
						ports = new int[portStrings.length];
						for (int i=0; i < portStrings.length; i++) {
							ports[i] = Integer.parseInt(portStrings[i]);
						}

					}
					final SerializableCookie cookie = new SerializableCookie(name, value, comment, commentURL, expiryDate, persistent, domain, path, ports, secure, version);
					owner.log.verbose("AndroidRemoteCookieStore","Adding cookie: " + cookie.toString());
					owner.cookieStore.addCookie(cookie);
				}
				} finally {
					cursor.close();
				}
			}
		}

		/**
		 * This is the store whose copy the observer refills; it must be set before onChange first
		 * runs.
		 */
		AndroidRemoteCookieStore owner;
	}
}
