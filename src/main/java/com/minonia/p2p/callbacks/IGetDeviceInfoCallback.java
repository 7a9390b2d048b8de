package com.minonia.p2p.callbacks;

/**
 * Result of a device info request.
 */
public interface IGetDeviceInfoCallback extends IClientRequestCallback {
}
