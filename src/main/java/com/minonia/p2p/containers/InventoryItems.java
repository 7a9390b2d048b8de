/*
 * List of InventoryItem that serializes as one JSON object holding an items array.
 */
package com.minonia.p2p.containers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryItems extends ArrayList<InventoryItem> {

	static final String ITEMS = "items";

	public InventoryItems() {
	}

	/**
	 * Every id becomes an item with process set to true.
	 */
	public InventoryItems(String[] ids) {
		for (String id : ids) {
			add(new InventoryItem(id, true));
		}
	}

	public InventoryItems(JSONObject json) throws JSONException {
		// A missing items key yields an empty list, but each element present must be an object
		// with both item keys.
		JSONArray jsonItems = json.optJSONArray(ITEMS);
		if (jsonItems != null)
			for (int i = 0; i < jsonItems.length(); i++) {
				add(new InventoryItem(jsonItems.getJSONObject(i)));
			}
	}

	public JSONObject asJson() throws JSONException {
		JSONObject json = new JSONObject();
		JSONArray arr = new JSONArray();
		for (InventoryItem item : this) {
			arr.put(item.asJson());
		}

		json.put(ITEMS, arr);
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

	/**
	 * Linear search by name; returns the first match, or null when none matches.
	 */
	public InventoryItem get(String id) {
		for (InventoryItem item : this) {
			if (item.getName().equals(id))
				return item;
		}
		return null;
	}
}
