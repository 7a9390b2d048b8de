package com.minonia.syncdrive.android.nab.api;

/**
 * Tells the NAB whether the device runs on external power (a sync waits for it when asked).
 */
public interface NabExternalBattery {
    boolean isExternalPower();
}
