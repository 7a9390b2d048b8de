/*
 * Answers named configuration lookups for the platform Configuration interface. It checks the
 * supplied settings map first and falls back to the provider only for "defaultServer". Any other
 * missing name is logged as a warning and returns null.
 */
package com.minonia.cloudshare.api;

import com.bridato.lcc.platform.Configuration;
import com.minonia.util.Log;

import java.util.HashMap;

public class CsConfiguration implements Configuration {
	private CsConfigurationProvider configurationProvider;

	private Log log;
	private HashMap<String, String> settings;

	/**
	 * @param settings values that take precedence over the provider's
	 */
	public CsConfiguration(Log log, CsConfigurationProvider configurationProvider, HashMap<String, String> settings) {
		this.log = log;
		this.configurationProvider = configurationProvider;
		this.settings = settings;
	}

	@Override
	public final String getStringValue(String configName) {
		String value;

		// This uses containsKey rather than a null check, so a key mapped to null in settings
		// returns null and gets no fallback.
		if(settings.containsKey(configName) ) {
			value = settings.get(configName);
		} else {
			switch (configName) {
				case "defaultServer":
					// drop the last character of the server url
					final String serverUrl = configurationProvider.getServerUrl();
					// For example, a provider URL of "abc/" yields "abc". A null URL throws
					// NullPointerException here, and an empty one makes substring(0, -1) throw.
					value = serverUrl.substring(0, serverUrl.length() - 1);
					break;
				default:
					log.w("CsConfiguration", "Missing CS config - getStringValue(%s)", configName);
					value = null;
			}
		}

		return value;
	}
}
