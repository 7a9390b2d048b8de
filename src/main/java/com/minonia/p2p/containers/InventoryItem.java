/*
 * Immutable name and process flag pair that converts to and from a JSON object keyed by name and
 * process.
 */
package com.minonia.p2p.containers;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class InventoryItem implements Serializable {

	private final String name;
	private final boolean process;
	static final String NAME = "name";
	static final String PROCESS = "process";

	public InventoryItem(String name, boolean process) {
		this.name = name;
		this.process = process;
	}

	/**
	 * Both keys are required; a missing or mistyped value makes getString or getBoolean throw
	 * JSONException.
	 */
	public InventoryItem(JSONObject json) throws JSONException {
		this.name = json.getString(NAME);
		this.process = json.getBoolean(PROCESS);
	}

	public String getName() {
		return name;
	}

	public boolean isProcess() {
		return process;
	}

	@Override
	public String toString() {
		String s;
		try {
			s = asJson().toString();
		} catch (JSONException e) {
			// Falls back to the default Object text if serialization fails.
			s = super.toString();
		}
		return s;
	}

	public JSONObject asJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(NAME, name);
		json.put(PROCESS, process);
		return json;
	}

}
