package com.minonia.p2p.callbacks;

import java.io.InputStream;

/**
 * Message data arrives as a raw stream that the implementer must read.
 */
public interface IGetMessagesCallback extends IClientRequestCallback {
	/**
	 * Browser messages
	 * @param stream binary browser messages data
	 */
	void onMessagesStream(InputStream stream);
}
