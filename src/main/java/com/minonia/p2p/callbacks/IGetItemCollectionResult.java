/*
 * Result of getItemCollection: two item collections and a total count.
 */
package com.minonia.p2p.callbacks;

import com.minonia.p2p.containers.ItemCollection;

public interface IGetItemCollectionResult {
	ItemCollection getPrimaryItems();
	
	ItemCollection getSecondaryItems();
	
	int getTotalCount();
}
