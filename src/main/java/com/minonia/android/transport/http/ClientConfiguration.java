package com.minonia.android.transport.http;

import com.minonia.util.Log;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * The transport settings of the client, and the client headers every request gets.
 */
public abstract class ClientConfiguration {

    protected final Log log;

    public ClientConfiguration(Log log) {
        this.log = log;
    }

    public abstract int getTos();

    public abstract int getTrafficClass();

    public abstract String getProvisioningServerAddress();

    public abstract int getProvisionningPort();

    public abstract int getTimeout();

    public abstract int getMinRetryInterval();

    public abstract int getMaxRetryInterval();

    public abstract String getHeaderTransformation();

    /**
     * Adds the client identification headers; the base adds none.
     */
    public void applyHeaders(HttpRequestBase httpRequest) {
    }
}
