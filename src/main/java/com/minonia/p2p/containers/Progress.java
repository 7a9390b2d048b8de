package com.minonia.p2p.containers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-category progress list, serialized under "progressItems".
 */
public class Progress implements Serializable {

	static final String PROGRESS_ITEMS = "progressItems";
	List<Progress$Item> progressList = new ArrayList<Progress$Item>();

	public Progress() {
	}

	/**
	 * A missing array gives an empty list; an element that is not an object throws.
	 */
	public Progress(JSONObject json) throws JSONException {
		JSONArray jsonItems = json.optJSONArray(PROGRESS_ITEMS);
		if (jsonItems != null)
			for (int i = 0; i < jsonItems.length(); i++) {
				progressList.add(new Progress$Item(jsonItems.getJSONObject(i)));
			}
	}

	/**
	 * Live list; callers add entries through it.
	 */
	public List<Progress$Item> getProgressList() {
		return progressList;
	}

	public JSONObject asJson() throws JSONException {
		JSONObject json = new JSONObject();
		JSONArray arr = new JSONArray();
		for (Progress$Item item : progressList) {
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
}
