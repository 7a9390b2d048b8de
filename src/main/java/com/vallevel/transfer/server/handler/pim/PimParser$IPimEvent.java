package com.vallevel.transfer.server.handler.pim;

/**
 * Callbacks from PimParser, in order: one list start, then zero or more items, then one list end.
 * An item id may be null when the item has no id attribute.
 */
public interface PimParser$IPimEvent {
	public abstract void onItemListStart(int count);

	public abstract void onItem(String itemId, byte[] data);

	public abstract void onItemListEnd();
}
