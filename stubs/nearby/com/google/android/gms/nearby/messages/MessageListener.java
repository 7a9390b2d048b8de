package com.google.android.gms.nearby.messages;

/**
 * Stand-in for Nearby's MessageListener.
 */
public abstract class MessageListener {

    public void onFound(Message message) {
    }

    /** Calls a(), which the SDK's listener overrides to hear that a message is lost. */
    public void onLost(Message message) {
        a();
    }

    public void a() {
    }
}
