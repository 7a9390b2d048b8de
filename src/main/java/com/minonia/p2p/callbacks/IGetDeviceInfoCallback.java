package com.minonia.p2p.callbacks;

import com.minonia.p2p.events.DeviceInfo;

/**
 * Result of a device info request.
 */
public interface IGetDeviceInfoCallback extends IClientRequestCallback {
	void onDeviceInfo(DeviceInfo deviceInfo);
}
