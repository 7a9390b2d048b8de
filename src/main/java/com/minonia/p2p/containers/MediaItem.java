/*
 * Pairs an id with free-form string metadata and maps both to a flat JSON object whose id key
 * holds the id.
 */
package com.minonia.p2p.containers;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaItem implements Serializable {

	private final String id;
	private Map<String, String> data = new HashMap<String, String>();
	static final String ID = "id";

	public MediaItem(String id) {
		this.id = id;
	}

	/**
	 * Stores the given map itself, so later changes to it show in this item.
	 */
	public MediaItem(String id, Map<String, String> metaData) {
		this.id = id;
		this.data = metaData;
	}

	/**
	 * Every key other than id is copied as a string; if getString throws, copying stops and the
	 * keys read so far are kept.
	 */
	public MediaItem(JSONObject json) {
		this.id = json.optString(ID, "");
		try {
			Iterator<?> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next().toString();
				if (!key.equals(ID))
					data.put(key, json.getString(key));
			}

		} catch (JSONException e) {
		}
	}

	public String getId() {
		return id;
	}

	public Map<String, String> getData() {
		return data;
	}

	public JSONObject asJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(ID, id);
		// A data entry named id would replace the id written above.
		for (Map.Entry<String, String> entry : data.entrySet()) {
			json.put(entry.getKey(), entry.getValue());
		}
		return json;
	}

	@Override
	public String toString() {
		String s;
		try {
			s = asJson().toString();
		} catch (JSONException e) {
			s = super.toString();
		}
		return s;
	}
}
