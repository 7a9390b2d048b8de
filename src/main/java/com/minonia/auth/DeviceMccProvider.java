package com.minonia.auth;

/**
 * An interface to provide the MCC (mobile country code) currently registered for this mobile device.
 *
 */
public interface DeviceMccProvider {

}
