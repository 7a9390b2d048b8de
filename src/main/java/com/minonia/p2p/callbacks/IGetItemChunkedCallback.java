package com.minonia.p2p.callbacks;

import java.io.InputStream;

/**
 * Within onChunk, read at most chunkSize bytes. totalSize is the whole item's size, so a client
 * can tell when all chunks have arrived.
 */
public interface IGetItemChunkedCallback extends IClientRequestCallback {
	/**
	 * Invoked when there is a response back from server
	 * Client code must read max chunkSize from the stream within this callback
	 * @param stream stream of binary data
	 * @param chunkSize size of the data within the stream (will have the size of the original item, or chunksizeLimit if the original item is larger than the chunksizeLimit
	 * @param totalSize item size on the server side
	 */
	void onChunk(InputStream stream, long chunkSize, long totalSize);
}
