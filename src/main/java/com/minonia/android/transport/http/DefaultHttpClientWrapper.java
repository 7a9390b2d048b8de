/*
 * Base client that wraps DefaultHttpClient.execute with an optional authentication-error check and
 * a retry loop that reacts only to OutOfMemoryError. I/O failures are rethrown at once, leaving
 * network retries to HttpRequest.executeWithRetries.
 */
package com.minonia.android.transport.http;

import android.os.SystemClock;

import com.minonia.android.transport.NetworkStatusProvider;
import com.minonia.util.Log;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

abstract public class DefaultHttpClientWrapper extends DefaultHttpClient implements HttpClient {

    public DefaultHttpClientWrapper(ClientConnectionManager conman, HttpParams params, NetworkStatusProvider networkStatusProvider, Log log,
            HttpRequestHelper requestHelper) {
        super(conman, params);
        this.networkStatusProvider = networkStatusProvider;
        this.log = log;
        this.requestHelper = requestHelper;
    }

    final HttpResponse executeWrapper(final HttpHost httpHostRequest, final org.apache.http.HttpRequest httpRequest,
            boolean allowAuthentication) throws IOException {
        HttpResponse httpResponse = null;

        int retries = 0;

        // At most three attempts; only an OutOfMemoryError leads to the next one.
        while (retries < 3) {
            try {
                httpResponse = super.execute(httpHostRequest, httpRequest);

                if (allowAuthentication) {
                    // HttpRequest passes true only for requests without a body; an IOException
                    // thrown by this check is logged and rethrown like a transport failure.
                    requestHelper.checkForAuthenticationError(httpRequest, httpResponse);
                }

                return httpResponse;
            } catch (IOException e) {
                log.debug("DefaultHttpClientWrapper", "network is not available");
                throw e;
            } catch (OutOfMemoryError e) {
                log.error("DefaultHttpClientWrapper",
                        "executeWrapper(HttpHost, HttpRequest): failed, printing stacktrace");
                e.printStackTrace();

                // Requests garbage collection and waits 9000 ms before retrying; SystemClock.sleep
                // ignores interrupts. Three failures cost 27 s of waiting and end in null.
                System.gc();
                SystemClock.sleep(9000);
                retries++;
            }
        }

        log.error("DefaultHttpClientWrapper",
                "executeWrapper(HttpHost, HttpRequest) ultimately failed, returning null");

        // This null ends HttpRequest's retry loop, and get then throws err_conn.
        return null;
    }

    private final NetworkStatusProvider networkStatusProvider;
    private final Log log;
    private final HttpRequestHelper requestHelper;
}
