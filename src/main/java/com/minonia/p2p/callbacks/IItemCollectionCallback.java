package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Progress;

/**
 * Reports collection progress, per-item status and the final collection; onCollection is the
 * success outcome.
 */
public interface IItemCollectionCallback extends IClientRequestCallback {
	/**
	 * Called to get result of requested item on server
	 */
	void onItemResult(int status, String message);

	/**
	 * Called to get progress of requested item from server
	 */
	void onProgress(int total, Progress progress);

	/**
	 * Called when successfully got a collection
	 * @param itemCollection collection of items
	 */
	void onCollection(ItemCollection itemCollection);
}
