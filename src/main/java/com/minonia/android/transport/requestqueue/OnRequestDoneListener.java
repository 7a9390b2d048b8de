package com.minonia.android.transport.requestqueue;

/**
 * Listener notified when a queued request is done; implemented by RequestsQueue.
 */
public interface OnRequestDoneListener<T, V> {

}
