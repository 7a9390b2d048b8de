package com.google.android.gms.nearby.messages;

/**
 * Stand-in for Nearby's SubscribeCallback: told when the subscribe expires.
 */
public abstract class SubscribeCallback {

    public void onExpired() {
    }
}
