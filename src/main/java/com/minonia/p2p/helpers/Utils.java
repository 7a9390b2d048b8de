package com.minonia.p2p.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and duration text as the peers exchange it: dates in UTC, ISO 8601 with milliseconds.
 */
public class Utils {
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	private static SimpleDateFormat newFormat() {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	public static String formatDate(Date date) {
		return date == null ? "" : newFormat().format(date);
	}

	/**
	 * @return the date, or null for null or text in another format
	 */
	public static Date parseDate(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		try {
			return newFormat().parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * A duration in milliseconds as h:mm:ss, e.g. 3723000 gives "1:02:03".
	 */
	public static String formatDuration(long millis) {
		long seconds = Math.max(0, millis) / 1000;
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}
}
