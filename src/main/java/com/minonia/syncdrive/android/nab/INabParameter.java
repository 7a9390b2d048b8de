package com.minonia.syncdrive.android.nab;

/**
 * Client credentials that the NAB sends as HTTP headers with each sync: the header names
 * (getApiKey, getApiUrl) and their values (getClientSecret, getClientId).
 */
public interface INabParameter {
    String getApiKey();

    String getClientSecret();

    String getApiUrl();

    String getClientId();
}
