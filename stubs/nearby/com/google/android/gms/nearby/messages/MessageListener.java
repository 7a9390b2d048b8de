package com.google.android.gms.nearby.messages;

/**
 * Stand-in for Nearby's MessageListener.
 */
public abstract class MessageListener {

    public void onFound(Message message) {
    }

    public void onLost(Message message) {
    }
}
