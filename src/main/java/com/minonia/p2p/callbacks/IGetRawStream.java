package com.minonia.p2p.callbacks;

import java.io.InputStream;

/**
 * The raw data arrives as a stream that the implementer must read.
 */
public interface IGetRawStream extends IClientRequestCallback {
	/**
	 * Raw data from the server
	 * @param stream binary raw data
	 */
	void onRawStream(InputStream stream);
}
