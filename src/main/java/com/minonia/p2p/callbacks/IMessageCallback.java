package com.minonia.p2p.callbacks;

/**
 * Success is signalled by onSuccess, with no payload.
 */
public interface IMessageCallback extends IClientRequestCallback {
	/**
	 * Is invoked when the server confirms the processing of the message
	 */
	void onSuccess();
}
