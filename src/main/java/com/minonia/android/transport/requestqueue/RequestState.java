package com.minonia.android.transport.requestqueue;

/**
 * A queued request waits (IDLE), runs, then is FINISHED.
 */
public enum RequestState {
    IDLE, RUNNING, FINISHED
}
