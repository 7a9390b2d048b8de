package com.minonia.p2p.callbacks;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * The stream must be consumed inside onItem; the headers map each name to a list of values.
 */
public interface IGetItemCallback extends IClientRequestCallback {
	/** Called when server responds
	 * Client code must read response stream to file, image view etc using 3rd party libraries
	 * @param stream input stream of incoming binary data
	 */
	void onItem(InputStream stream, Map<String,List<String>> headers);
}
