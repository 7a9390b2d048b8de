package com.minonia.p2p.containers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extra name/value pairs that travel with an item collection, such as the subfolders of the
 * listed folder (id to name) or counts of content that cannot be transferred.
 */
public class Additional {
	private final Map<String, String> values = new HashMap<String, String>();

	public Additional() {
	}

	public Additional(JSONObject json) throws JSONException {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			values.put(key, json.getString(key));
		}
	}

	public final Map<String, String> getValues() {
		return values;
	}

	/** The same pairs as getValues(), read as subfolder id to name. */
	public final Map<String, String> getSubfolders() {
		return values;
	}

	public final void put(String key, String value) {
		values.put(key, value);
	}

	public final JSONObject asJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			json.put(entry.getKey(), entry.getValue());
		}
		return json;
	}
}
