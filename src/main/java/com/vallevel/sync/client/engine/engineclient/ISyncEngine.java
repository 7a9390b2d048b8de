package com.vallevel.sync.client.engine.engineclient;

import com.vallevel.sync.client.engine.parser.TStatus;
import com.vallevel.sync.client.engine.parser.TSyncCmd;

/**
 * Callback through which the engine reports per-item progress and per-command server status.
 */
public interface ISyncEngine
{
    /** Set the message to display to user.
     *
     * @param item synchronize item type
     * @param isToServer synchro direction
     * @param prorata pourcentage of bytes about the sync item
     * @param itemSent number of already sending sync items
     * @param message message to show
     * */
	public void onItemProgress(String item, boolean isToServer, int prorata, int itemSent, String message);
	
	/** Set the Exception message to display to user.
	 *
	 * @param synCommand managed synchronize command
	 * @param status response status of remote endpoint
	 * @param item the item concerned by the command
	 */
	public void onCommandStatus(TSyncCmd synCommand,TStatus status, TSyncItem item);
}
