package com.bridato.lcc.platform;

/**
 * Library settings by name ("defaultServer", "service", "applicationIdentifier", "logLevel",
 * "sendAuthorizationHeader", ...). Implementations give getStringValue; getProperty() is the other
 * spelling the library reads it by.
 */
public interface Configuration {

	String getStringValue(String key);

	default String getProperty(String key) {
		return getStringValue(key);
	}
}
