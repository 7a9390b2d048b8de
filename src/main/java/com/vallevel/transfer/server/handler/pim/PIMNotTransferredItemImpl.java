/*
 * Holds the name of an item that was not transferred and the reason it was not.
 */
package com.vallevel.transfer.server.handler.pim;

import com.vallevel.transfer.EPIMNotTransferredReason;
import com.vallevel.transfer.IPIMNotTransferredItem;

public class PIMNotTransferredItemImpl implements IPIMNotTransferredItem {

	protected String name;
	protected EPIMNotTransferredReason reason;

}
