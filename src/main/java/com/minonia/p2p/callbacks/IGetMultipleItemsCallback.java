package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.Item;

/**
 * Pull-style source of items to download: hasMore is checked before each nextItem call.
 */
public interface IGetMultipleItemsCallback extends IClientRequestCallback {
	/**
	 * Returns true if more items to be downloaded, false otherwise.
	 * Items are downloaded and callback onItem() is called one by one.
	 * After callback onItem() returns or when an item is processed by the client code
	 * (e.g. saved to string or saved to a file) the next item is being downloaded.
	 * @return true if more items to be downloaded, false otherwise.
	 */
	boolean hasMore();

	/**
	 * Called only after hasMore has returned true.
	 */
	Item nextItem();
}
