package com.vallevel.sync.client.pim.api;

import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * How an event repeats. Fields: 0 frequency (16 daily, 17 weekly, 18 monthly, 19 yearly),
 * 1 day in month, 2 day in week (mask), 4 day in year, 8 month in year (mask), 16 week in month
 * (mask), 32 count, 64 end date, 128 interval. An unset field reads 0.
 */
public class RepeatRule {

	public static final int FREQUENCY = 0;
	public static final int DAY_IN_MONTH = 1;
	public static final int DAY_IN_WEEK = 2;
	public static final int DAY_IN_YEAR = 4;
	public static final int MONTH_IN_YEAR = 8;
	public static final int WEEK_IN_MONTH = 16;
	public static final int COUNT = 32;
	public static final int END = 64;
	public static final int INTERVAL = 128;

	public static final int DAILY = 16;
	public static final int WEEKLY = 17;
	public static final int MONTHLY = 18;
	public static final int YEARLY = 19;

	private final Map<Integer, Long> values = new LinkedHashMap<Integer, Long>();

	private final Vector<Date> exceptDates = new Vector<Date>();

	public int getInt(int field) {
		Long v = values.get(field);
		return v != null && field != END ? v.intValue() : 0;
	}

	public void setInt(int field, int value) {
		values.put(field, Long.valueOf(value));
	}

	public long getDate(int field) {
		Long v = values.get(field);
		return v != null && field == END ? v.longValue() : 0;
	}

	public void setDate(int field, long value) {
		values.put(field, Long.valueOf(value));
	}

	/** The fields that hold a value. */
	public int[] getFields() {
		int[] fields = new int[values.size()];
		int i = 0;
		for (Integer f : values.keySet()) {
			fields[i++] = f;
		}
		return fields;
	}

	public void addExceptDate(long date) {
		exceptDates.add(new Date(date));
	}

	public void removeExceptDate(long date) {
		exceptDates.remove(new Date(date));
	}

	public Enumeration<Date> getExceptDates() {
		return exceptDates.elements();
	}
}
