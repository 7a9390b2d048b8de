package com.bridato.lcc.platform;

/**
 * Library settings by name ("defaultServer", "service", "applicationIdentifier", "logLevel",
 * "sendAuthorizationHeader", ...). Implementations give getStringValue; a() and getProperty() are
 * the other spellings the library reads it by.
 */
public interface Configuration {

	String getStringValue(String key);

	default String a(String key) {
		return getStringValue(key);
	}

	default String getProperty(String key) {
		return getStringValue(key);
	}
}
