package com.minonia.mct.android.ui.launcher;

/**
 * Marker interface for receivers of the status events signaled by launcher.
 */
public interface StatusEvents {
}
