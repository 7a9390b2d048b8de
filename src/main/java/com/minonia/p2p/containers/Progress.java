/*
 * Carries per-category progress counts as a list of immutable Progress.Item records and converts
 * them to and from a JSON object whose progressItems key holds an array. Each Item reads and
 * writes its own five keys, and the outer object only wraps them in the array.
 */
package com.minonia.p2p.containers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Progress implements Serializable {

	static final String PROGRESS_ITEMS = "progressItems";
	List<Progress.Item> progressList = new ArrayList<Progress.Item>();

	public Progress() {
	}

	public Progress(JSONObject json) throws JSONException {
		// A missing progressItems key leaves the list empty, but each element present must be a
		// JSON object or getJSONObject throws.
		JSONArray jsonItems = json.optJSONArray(PROGRESS_ITEMS);
		if (jsonItems != null)
			for (int i = 0; i < jsonItems.length(); i++) {
				progressList.add(new Progress.Item(jsonItems.getJSONObject(i)));
			}
	}

	/**
	 * Returns the live list; adding to it changes what asJson writes.
	 */
	public List<Progress.Item> getProgressList() {
		return progressList;
	}

	public JSONObject asJson() throws JSONException {
		JSONObject json = new JSONObject();
		JSONArray arr = new JSONArray();
		for (Progress.Item item : progressList) {
			arr.put(item.asJson());
		}

		json.put(PROGRESS_ITEMS, arr);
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
	 * Immutable record of processed and total item and byte counts for one category.
	 */
	public static class Item implements Serializable {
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

		public Item(String category, int processedItems, int totalItems,
				long processedBytes, long totalBytes) {
			this.category = category;
			this.processedItems = processedItems;
			this.totalItems = totalItems;
			this.processedBytes = processedBytes;
			this.totalBytes = totalBytes;
		}

		/**
		 * Missing keys fall back to an empty category and zero counts, so
		 * {"category":"photos","processedItems":3} gives totalItems, processedBytes and totalBytes
		 * of 0.
		 */
		public Item(JSONObject json) {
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
		 * Writes the same five keys the JSON constructor reads, so an item survives a round trip
		 * unchanged.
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
}
