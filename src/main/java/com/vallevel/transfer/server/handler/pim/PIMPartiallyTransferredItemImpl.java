/*
 * Holds an item id and the list of that item's fields that were not transferred. The getters
 * return the stored values as they are, and summary and complete have no accessor here.
 */
package com.vallevel.transfer.server.handler.pim;

import com.vallevel.transfer.IPIMNotTransferredField;
import com.vallevel.transfer.IPIMPartiallyTransferredItem;

import java.util.List;

public class PIMPartiallyTransferredItemImpl implements IPIMPartiallyTransferredItem {

	protected String itemId;
	protected String summary;
	
	protected List<IPIMNotTransferredField> notTransferredFields;

	protected boolean complete;

	@Override
	public final String getId() {
		return this.itemId;
	}

	@Override
	public final List<IPIMNotTransferredField> getNotTransferredFields() {
		return this.notTransferredFields;
	}
}
