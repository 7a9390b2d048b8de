package com.minonia.auth.atp;

/**
 * Where the ATP (authentication) server is, and what the client sends it.
 */
public interface AtpConfigurationProvider {

    String getServerUrl();

    String getService();

    String getApplicationIdentifier();

    String getClientPlatform();

    String getClientIdentifier();

    String getDefaultHeaderKey();

    String getDefaultHeaderValue();
}
