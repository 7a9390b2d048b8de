/*
 * Collects per-request extras for AtpHttpManager: headers to merge into the request parameters,
 * query parameters to append on post requests, and a flag that asks for the URL scheme to be
 * upgraded to https. Entries are appended in call order and duplicates are kept.
 */
package com.minonia.auth.atp;

import com.bridato.lcc.platform.KeyValuePair;

import java.util.Vector;

public class AtpAdditionalHttpParams {

    private Vector<KeyValuePair> headers = new Vector();
    private Vector<KeyValuePair> parameters = new Vector();
    private boolean useHttps = false;

    public final void addHeader(final String key, final String value) {
        KeyValuePair keyValuePair = new KeyValuePair(key, value);
        headers.add(keyValuePair);
    }

    public final void addParameter(final String key, final String value) {
        parameters.add(new KeyValuePair(key, value));
    }

    public final void setUseHttps(final boolean useHttps) {
        this.useHttps = useHttps;
    }

    /**
     * Returns the live vector rather than a copy.
     */
    public final Vector<KeyValuePair> getParameters() {
        return parameters;
    }

    public final Vector<KeyValuePair> getHeaders() {
        return headers;
    }

    public final boolean isUseHttps() {
        return useHttps;
    }
}
