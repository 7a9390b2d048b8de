/*
 * Stores every value as a string in one map: typed putters convert ints, longs, booleans, dates
 * and Base64-encoded bytes to text, and typed getters parse it back. JSON conversion copies this
 * map both ways, so a subclass's data appears in JSON only if put here.
 */
package com.minonia.p2p.containers;

import com.minonia.p2p.helpers.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for model classes that contain only name-value pairs. This
 * base class abstracts out serialization to JSON.
 * 
 */
public abstract class NpValues {

	protected final Map<String, String> values = new HashMap<String, String>();

	final public Map<String, String> getValues() {
		return values;
	}

	public NpValues() {
	}

	public NpValues(JSONObject message) throws JSONException {
		this();
		fromJson(message);
	}

	/**
	 * Missing keys and null values both read as an empty string.
	 */
	final public String getString(String key) {
		if (values.containsKey(key)) {
			String s = values.get(key);
			return s != null ? s : "";
		} else {
			return "";
		}
	}

	final public void putString(String key, String value) {
		values.put(key, value != null ? value : "");
	}

	final public void putInt(String key, int value) {
		values.put(key, String.valueOf(value));
	}

	final public void putLong(String key, long value) {
		values.put(key, String.valueOf(value));
	}

	/**
	 * Unparsable or missing values give -1; a boolean stored by putBoolean reads back as 1 or 0.
	 */
	final public int getInt(String key) {
		String s = getString(key);
		try {
			return key != null ? Integer.parseInt(s) : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	final public long getLong(String key) {
		String s = getString(key);
		long l;
		try {
			l = Long.parseLong(s);
		} catch (Exception e) {
			l = -1;
		}
		return l;
	}

	final protected void putDate(String key, Date date) {
		putString(key, Utils.formatDate(date));
	}

	final public byte[] getBytes(String key) {
		try {
			return Base64.decodeBase64((getString(key).getBytes()));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Bytes are Base64 encoded so they fit in the string map; getBytes reverses this.
	 */
	final protected void putBytes(String key, byte[] value) {
		putString(key, new String(Base64.encodeBase64(value)));
	}

	final public void putBoolean(String key, boolean on) {
		putInt(key, on ? 1 : 0);
	}

	@Override
	public String toString() {
		String s;
		try {
			s = toJson().toString();
		} catch (JSONException e) {
			s = super.toString();
		}
		return s;
	}

	public JSONObject toJson() throws JSONException {
		return new JSONObject(values);
	}

	/**
	 * Adds or overwrites keys from the JSON without clearing existing ones.
	 */
	protected void fromJson(JSONObject json) throws JSONException {
		Iterator<?> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next().toString();
			values.put(key, json.getString(key));
		}
	}

	public void clear() {
		values.clear();
	}
}
