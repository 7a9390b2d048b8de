package com.minonia.p2p.events;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The peer's device description, as the name/value pairs it sent.
 */
public class DeviceInfo {
	private final Map<String, String> values = new HashMap<String, String>();

	public DeviceInfo(JSONObject json) throws JSONException {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			values.put(key, json.getString(key));
		}
	}

	public final String get(String key) {
		return values.get(key);
	}
}
