package com.minonia.p2p.callbacks;

import com.minonia.p2p.io.ItemContainerStream;

/**
 * The items arrive as one container stream that the implementer must read.
 */
public interface IGetItemsAsZipCallback extends IClientRequestCallback {
	/**
	 * Items from the server
	 * @param stream the item list, then the items' contents in its order
	 */
	void onItems(ItemContainerStream stream);
}
