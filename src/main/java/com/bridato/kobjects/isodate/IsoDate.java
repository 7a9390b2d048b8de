package com.bridato.kobjects.isodate;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * ISO 8601 dates ("2026-12-14", "2026-12-14T10:20:30Z", "...T10:20:30.123+01:00").
 */
public final class IsoDate {

	public static final int DATE = 1;
	public static final int TIME = 2;
	public static final int DATE_TIME = 3;

	private IsoDate() {
	}

	/**
	 * Parses text of the given type (DATE, TIME or DATE_TIME). An empty text gives null; a text
	 * that is not ISO 8601 throws a RuntimeException.
	 */
	public static Date stringToDate(String text, int type) {
		if (text == null || text.length() == 0) {
			return null;
		}
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		String t = text;
		if ((type & DATE) != 0) {
			c.set(Calendar.YEAR, Integer.parseInt(t.substring(0, 4)));
			c.set(Calendar.MONTH, Integer.parseInt(t.substring(5, 7)) - 1);
			c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(t.substring(8, 10)));
			if (type == DATE || t.length() < 11) {
				return c.getTime();
			}
			t = t.substring(11);
		}
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t.substring(0, 2)));
		c.set(Calendar.MINUTE, Integer.parseInt(t.substring(3, 5)));
		c.set(Calendar.SECOND, Integer.parseInt(t.substring(6, 8)));
		int pos = 8;
		if (pos < t.length() && t.charAt(pos) == '.') {
			int end = pos + 1;
			while (end < t.length() && Character.isDigit(t.charAt(end))) {
				end++;
			}
			String ms = (t.substring(pos + 1, end) + "000").substring(0, 3);
			c.set(Calendar.MILLISECOND, Integer.parseInt(ms));
			pos = end;
		}
		long millis = c.getTimeInMillis();
		if (pos < t.length() && t.charAt(pos) != 'Z') {
			int sign = t.charAt(pos) == '-' ? -1 : 1;
			int hh = Integer.parseInt(t.substring(pos + 1, pos + 3));
			int mm = Integer.parseInt(t.substring(pos + 4, pos + 6));
			millis -= sign * (hh * 60 + mm) * 60000L;
		}
		return new Date(millis);
	}
}
