package com.bridato.syncdrive.android.model.util.listeners;

/**
 * Listeners are polled before every callback; returning false mutes them without removing them.
 */
public interface AbstractStateReceiver$StateListener {
    public boolean isListening();
}
