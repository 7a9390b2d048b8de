package com.minonia.p2p.callbacks;

import java.io.InputStream;

/**
 * Attachment data arrives as a raw stream that the implementer must read.
 */
public interface IGetMessageAttachmentsCallback extends IClientRequestCallback {
	/**
	 * Browser attachemnt info
	 * @param stream binary browser attechemnt data
	 */
	void onAttachmentsStream(InputStream stream);
}
