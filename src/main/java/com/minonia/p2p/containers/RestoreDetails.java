/*
 * Read access to restore byte totals and categories, with lookup and replacement of an
 * ItemCategory by name.
 */
package com.minonia.p2p.containers;

public interface RestoreDetails {

	public long getTotalBytes();

	public long getProcessedBytes();

	public long getRemainingBytes();

	public ItemCategory[] getCategories();

	public ItemCategory getCategory(String category);

	public void setCategory(String category,  ItemCategory itemCategory);

}
