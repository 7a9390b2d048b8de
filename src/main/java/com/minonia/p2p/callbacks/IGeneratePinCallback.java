package com.minonia.p2p.callbacks;

/**
 * Success for the pin request is signalled without the pin itself.
 */
public interface IGeneratePinCallback extends IClientRequestCallback {
	/**
	 * Called when a pin has been successfully generated
	 */
	void onPinGenerated();
}
