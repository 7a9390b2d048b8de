/*
 * Declares one shared date format: local date and time with milliseconds, US locale, and no time
 * zone.
 */
package com.minonia.cloudshare.api.db.dao;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class CsDaoOperation {
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
}
