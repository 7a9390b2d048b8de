package com.google.android.gms.nearby.messages;

/**
 * Stand-in for Nearby's PublishCallback: told when the publish expires.
 */
public abstract class PublishCallback {

    public void onExpired() {
    }
}
