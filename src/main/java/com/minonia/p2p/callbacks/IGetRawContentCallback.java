package com.minonia.p2p.callbacks;

import java.io.InputStream;

/**
 * Result of a raw content request; this app's peer answers it with no content, and content that
 * a peer sends arrives as a stream that the implementer must read.
 */
public interface IGetRawContentCallback extends IClientRequestCallback {
	/**
	 * Raw content from the server
	 * @param stream the content
	 */
	void onRawContent(InputStream stream);
}
