package com.minonia.p2p.callbacks;

import java.io.InputStream;

/**
 * Call data arrives as a raw stream that the implementer must read.
 */
public interface IGetCallsCallback extends IClientRequestCallback {
	/**
	 * Calls info from the server
	 * @param stream binary calls data
	 */
	void onCallsStream(InputStream stream);
}
