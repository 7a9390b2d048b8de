package com.bridato.lcc.platform.android;

import android.database.ContentObserver;
import android.database.Cursor;

import java.util.Date;

/**
 * Reloads the owner's in-memory cookies from the provider whenever the watched data changes.
 */
public class AndroidRemoteCookieStore$CookieObserver extends ContentObserver {
    
	protected AndroidRemoteCookieStore$CookieObserver() {
		// With no Handler, onChange runs on whichever thread delivers the notification.
		super(null);
	}

	@Override
	public void onChange(boolean selfChange) {
		// Cookie store updated;
		owner.log.verbose("AndroidRemoteCookieStore","Cookie store updated");
		// The store is emptied before the query, so readers can see a missing or partial set until
		// the loop finishes.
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
				// A null column means no expiry, matching the null written by addCookie.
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
				if ((portString != null) && (!"".equals(portString))) {
					// Reverses the join in addCookie, e.g. "80,443" gives {80, 443}. A non-numeric
					// part throws NumberFormatException.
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

	AndroidRemoteCookieStore owner;
}
