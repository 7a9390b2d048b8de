package com.minonia.p2p.utilities;

import com.minonia.storage.preferences.PreferencesEndPoint;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utilities {
	
	/**
	 * Shared by all callers. Until setPreferences is called, puts do nothing and gets return null.
	 */
	public static PreferencesEndPoint preferences;
	
	/**
	 * Returns the 32-character lowercase hex MD5 of the string's default-charset bytes, or "" if
	 * MD5 is unavailable. Each byte becomes two digits, so 0x0f gives "0f".
	 */
	public static String md5(String md5) {
		   try {
		        MessageDigest md = MessageDigest.getInstance("MD5");
		        byte[] array = md.digest(md5.getBytes());
		        StringBuilder sb = new StringBuilder(array.length * 2);
		        for (byte element:array) {
		        sb.append(String.format("%02x", element & 0xff));
		    }
		        
		        md5 = sb.toString().toLowerCase();
		    } catch (NoSuchAlgorithmException e) {
		    	md5 = "";
		    }
		    return md5;

	}

	public static Map<String, String> newMap() {
		return new HashMap<String, String>();
	}
	
	public static void setPreferences(PreferencesEndPoint prefs) {
		preferences = prefs;
	}
	
	public static void putPreference(String key, String value) {
		if (preferences != null) {
			preferences.putString(key, value);
		}
	}
	
	public static String getPreference(String key) {
		return preferences != null ? preferences.getString(key) : null;
	}

	/**
	 * Response headers of the last raw stream request, read back through getHeader.
	 */
	static Map<String, List<String>> lastHeaders = new HashMap<String, List<String>>();

	public static void handleHeaders(Map<String, List<String>> headers) {
		lastHeaders = headers != null ? headers : new HashMap<String, List<String>>();
	}

	/**
	 * @return the first value of the named header (any case) of the last raw stream response, or null
	 */
	public static String getHeader(String name) {
		for (Map.Entry<String, List<String>> entry : lastHeaders.entrySet()) {
			if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty()) {
				return entry.getValue().get(0);
			}
		}
		return null;
	}

	/**
	 * The PIN as it is sent in debug mode: its MD5, so both sides compare the same text.
	 */
	public static String encode(String pin) {
		return md5(pin);
	}
}
