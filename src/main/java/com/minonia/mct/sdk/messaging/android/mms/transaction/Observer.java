package com.minonia.mct.sdk.messaging.android.mms.transaction;

/**
 * Told when an observed transaction changes state.
 */
public interface Observer {
    void update(Observable observable);
}
