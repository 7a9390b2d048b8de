/*
 * Stores an OS name and a version string as NpValues entries; the default is an empty OS with
 * Version.ZERO, and the JSON constructor copies every key.
 */
package com.minonia.p2p.containers;

import com.minonia.p2p.utilities.Version;

import org.json.JSONException;
import org.json.JSONObject;

public class CapabilitiesMatrix extends NpValues {

	private static String KEY_OS = "os";
	private static String KEY_VERSION = "version";

	public CapabilitiesMatrix() {
		this("", Version.ZERO);
	}

	private CapabilitiesMatrix(String os, Version version) {
		putString(KEY_OS, os);
		putString(KEY_VERSION, version.toString());
	}

	public CapabilitiesMatrix(JSONObject message) throws JSONException {
		fromJson(message);
	}
}
