package com.vallevel.sync.client.engine.engineclient;

import com.vallevel.sync.client.engine.parser.TStatus;
import com.vallevel.sync.client.engine.parser.TSyncCmd;

/**
 * Callback through which the engine reports per-item progress and per-command server status.
 */
public interface ISyncEngine
{
    /** Records the result of one sync item.
     *
     * @param id the item's id
     * @param folder whether the result goes with the updated results (true) or the added ones
     * @param type the kind of result
     * @param code the status code
     * @param display the item's display text
     * */
	public void addSyncResult(String id, boolean folder, int type, int code, String display);
	
	/** Set the Exception message to display to user.
	 *
	 * @param synCommand managed synchronize command
	 * @param status response status of remote endpoint
	 * @param item the item concerned by the command
	 */
	public void onCommandStatus(TSyncCmd synCommand,TStatus status, TSyncItem item);
}
