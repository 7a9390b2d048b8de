package com.vallevel.sync.client.pim.api;

/**
 * A filter on the items of a PIM list: a selection for the provider query and a test on each
 * loaded item.
 */
public interface IPIMFilterRecord {

	String getFilterRecord();

	boolean isItemExcluded(PIMItem item);
}
