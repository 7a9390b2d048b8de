/*
 * Supplies the server URL that CsConfiguration returns as "defaultServer", with its last character
 * removed.
 */
package com.minonia.cloudshare.api;

public interface CsConfigurationProvider {
	String getServerUrl();
}
