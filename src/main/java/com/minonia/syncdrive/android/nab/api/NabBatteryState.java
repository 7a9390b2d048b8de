package com.minonia.syncdrive.android.nab.api;

/**
 * Marks the NAB part that follows the battery state for contact sync.
 */
public interface NabBatteryState {
}
