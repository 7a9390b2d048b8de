/*
 * Reports whether a network is available; HttpRequest asks it after its last retry fails.
 */
package com.minonia.android.transport;

/**
 * Network observer
 *
 */
public interface NetworkStatusProvider {
    boolean isNetworkAvailable();
}
