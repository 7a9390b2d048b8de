package com.minonia.p2p.containers;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Progress of one category in items and bytes; immutable once built.
 */
public class Progress$Item implements Serializable {
	private final String category;
	private final int processedItems;
	private final int totalItems;
	private final long processedBytes;
	private final long totalBytes;

	static final String CATEGORY = "category";
	static final String PROCESSED_ITEMS = "processedItems";
	static final String TOTAL_ITEMS = "totalItems";
	static final String PROCESSED_BYTES = "processedBytes";
	static final String TOTAL_BYTES = "totalBytes";

	public Progress$Item(String category, int processedItems, int totalItems,
			long processedBytes, long totalBytes) {
		this.category = category;
		this.processedItems = processedItems;
		this.totalItems = totalItems;
		this.processedBytes = processedBytes;
		this.totalBytes = totalBytes;
	}

	/**
	 * Lenient parse: a missing category becomes "" and missing counts become 0, so partial
	 * messages never throw.
	 */
	public Progress$Item(JSONObject json) {
		this.category = json.optString(CATEGORY, "");
		this.processedItems = json.optInt(PROCESSED_ITEMS);
		this.totalItems = json.optInt(TOTAL_ITEMS);
		this.processedBytes = json.optLong(PROCESSED_BYTES);
		this.totalBytes = json.optLong(TOTAL_BYTES);
	}

	public String getCategory() {
		return category;
	}

	public int getProcessedItems() {
		return processedItems;
	}

	public int getTotalItems() {
		return totalItems;
	}

	public long getProcessedBytes() {
		return processedBytes;
	}

	public long getTotalBytes() {
		return totalBytes;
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
	 * Key names match those read by the JSON constructor, so output parses back to equal values.
	 */
	public JSONObject asJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(CATEGORY, category);
		json.put(PROCESSED_ITEMS, processedItems);
		json.put(TOTAL_ITEMS, totalItems);
		json.put(PROCESSED_BYTES, processedBytes);
		json.put(TOTAL_BYTES, totalBytes);
		return json;
	}
}
