package com.minonia.syncdrive.android.nab.api;

/**
 * Push notifications of the NAB.
 */
public interface PushNotificationApi {
    void disconnect();
}
