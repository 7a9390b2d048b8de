package com.vallevel.sync.client.engine.engineclient;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.parser.TStatus;
import com.vallevel.sync.client.engine.parser.TSyncCmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BBatchModeManager {
	static protected boolean debugLogging = CoreConfig.DEBUG && false;
	
	/** The <code>TBatchContext</code> objects collected so far */
	private List<TBatchContext> contexts;
	
	/** The collected replaced client Ids */
	private List<String> replacedIds;
	
	/** Constructor */
	public BBatchModeManager() {
		
		contexts = new ArrayList<TBatchContext> ();
	}
	
	/**
	 * Must run after all entries are recorded and before flushCommands, which reads
	 * replacedIds.size() and fails if replacedIds is null. The first pass only counts type-2
	 * (replace) commands to size the list.
	 */
	public final void collectReplacedIds() {
		
		// --- get statistics
		//
		
		int replaceCount = 0;

		for (TBatchContext b : contexts) {
			
			if (b.batchCmd != null && b.batchCmd.Type == 2) {
				
				++replaceCount;
			}
		}
		
		if (debugLogging) {
			Log.d(CoreConfig.logTag, "SYNC - : " +
					"# deletes = " + 0 + ", # replaces = " + replaceCount);
		}
		
		//
		// --- allocate memory
		//
		
		replacedIds = new ArrayList<String> (replaceCount);
		
		//
		// --- collect refs
		//
		
		for (TBatchContext b : contexts) {
			
			if (b.batchCmd != null && b.batchCmd.Type == 2) {
				
				replacedIds.add(b.batchCmd.SyncItem.ClientId);
			}
		}
	}
	
	/**
	 * Getter for the last collected items.
	 * 
	 * @return the collected items
	 */
	public final List<TBatchContext> getContexts() {
		
		return contexts;
	}
	
	/**
	 * Getter for the collected replaced client Ids.
	 *
	 * @return	the replaced client Ids
	 */
	public final List<String> getReplacedIds() {
		
		return replacedIds;
	}
	
	/**
	 * Records a client deletion command.
	 * 
	 * @param clientId
	 *            the client <code>CHAR_ID</code>
	 * @param status
	 *             the related <code>Status</code>
	 */
	public final void deleteEntry(String clientId, TStatus status) {
		
		// A null client id is logged and the command is not recorded. Otherwise the caller's
		// status is changed to 200 in place.
		if (clientId == null) {
			
			Log.e(CoreConfig.logTag, "SYNC -  deleteEntry: client ID not defined.");
		}
		else {
			TBatchContext context = new TBatchContext();
			status.code = 200;
			context.status = status;
			context.batchCmd = new TBatchCmd(3, null, clientId, null);
			
			contexts.add(context);
		}
	}

	/**
	 * Records a client modification/addition command.
	 * <p>
	 * It needs to know whether the command deals with an already mapped client
	 * Id or not.
	 * </p>
	 * 
	 * @param cmd
	 *            the received command
	 * @param item
	 *            the item being received
	 * @param status
	 *            the related <code>Status</code>
	 * @param dataManager
	 *            the data manager holding the mappings
	 */
	public final void replaceEntry(TSyncCmd cmd, TSyncItem item, TStatus status, BDataManager dataManager) {
		
		if(item != null){
			// The command becomes a replace (type 2) when the client id is already mapped, and an
			// add (type 1) otherwise. A null item records nothing.
			boolean replace = dataManager.hasMapping(item.ClientId);
			if(replace == true && (item == null || item.ClientId == null)) {
				//
				// --- no item to map
				//
				
				Log.e(CoreConfig.logTag, "SYNC -  replaceEntry: sync item not defined.");
			}
			else {

				TBatchContext context = new TBatchContext();
				context.command = cmd;
				context.status = status;

				context.batchCmd = new TBatchCmd(replace ? 2 : 1, null, null, item);
				
				status.code = 200;
				contexts.add(context);
			}
		}
	}
	
	/** Adds the received command status */
	public final void addStatusOnly(TSyncCmd cmd, TStatus status) {

		TBatchContext context = new TBatchContext();
		context.command = cmd;
		context.status = status;
		
		context.batchCmd = null;
		// Status-only entries are reported with code 213 and never reach the data manager.
		status.code = 213;
		contexts.add(context);
	}

	/**
	 * Flushes the collected commands in batch mode.
	 *
	 * @param	syncManager
	 * 			the <code>BSyncManager</code> to which to report the command status
	 * @param	engine
	 * 			the requesting <code>ISyncEngine</code>
	 * @param	dataAccess
	 * 			the <code>BDataManager</code> to which to send the commands
	 * @param	dbInfo
	 * 			the <code>TDataBaseParameters</code> of the database to which it refers
	 */
	public final void flushCommands (
		BSyncManager syncManager,
		ISyncEngine engine,
		BDataManager dataAccess,
		TDataBaseParameters dbInfo,
		int dbId) {
		
		if (debugLogging) Log.d(CoreConfig.logTag, "SYNC - : flushCommands, # contexts " + contexts.size());
		
		// Each collected command takes its error code from cmdErrors, looked up by virtual id for
		// adds, client id for replaces and item id for deletes. Successful adds (201) get their
		// real id from mapVirtualIds. Successful replaces (200) are saved as mappings.
		if (contexts.size() > 0) {

	    	IBatchModeCollector.BatchModeResult res = dataAccess.commitBatch(this, dbInfo, dbId);
			
			List<TBatchCmd> newMappings = res.mapVirtualIds != null ? new ArrayList<TBatchCmd> (res.mapVirtualIds.size()) : null;
	    	Map<TSyncItem, TSyncId> mappings = replacedIds.size() > 0 ?
	    			new HashMap<TSyncItem, TSyncId> (replacedIds.size()) : null;
			
			//
			// --- go through all collected commands and generate their status
			//

			for (TBatchContext c : contexts) {
				
				if (c.batchCmd == null) {
					
					//
					// --- this is status only
					//
					
					syncManager.addStatus(c.status);
				}
				else {
					Integer errorCode = null;
					String id;
					if (c.batchCmd.Type == 1)
						id = c.batchCmd.VirtualId;
					else if (c.batchCmd.Type == 2)
						id = c.batchCmd.SyncItem.ClientId;
					else
						id = c.batchCmd.ItemId;
					
					if(id != null && res.cmdErrors != null)
						errorCode = res.cmdErrors.get(id);
					
					if(errorCode != null) {
						c.batchCmd.RetCode = errorCode;
					}
					else if (c.batchCmd.Type == 1 && c.batchCmd.RetCode == 201 && 
							!TextUtils.isEmpty(c.batchCmd.VirtualId) && res.mapVirtualIds != null) {
						String contentValueId = res.mapVirtualIds.get(c.batchCmd.VirtualId);
						
						if (!TextUtils.isEmpty(contentValueId)) {
							c.batchCmd.SyncItem.ClientId = contentValueId;

							if (c.batchCmd.SyncId != null) {
								c.batchCmd.SyncId._id = contentValueId;
								// newMappings is not null here because mapVirtualIds was checked
								// non-null on this branch.
								newMappings.add(c.batchCmd);
							} else {
								Log.e(CoreConfig.logTag, "SYNC - endSync: added item hasn't SyncId.");
							}
						}
					}
					else if (c.batchCmd.Type == 2 && c.batchCmd.RetCode == 200) {
						
						// mappings is null when no replaces were collected; this branch relies on
						// collectReplacedIds having counted this replace.
						mappings.put(c.batchCmd.SyncItem, c.batchCmd.SyncId);
					}

					//
					// --- the return code may be overridden if it is 'added' before it was 'replaced'
					//
					
					if (c.status.code != 201 || c.batchCmd.RetCode != 200) {
						
						c.status.code = c.batchCmd.RetCode;
					}

					syncManager.addStatus(c.status);
					
					//
					// --- notify command status
					//
					
					if (engine != null) {
					
						if (c.batchCmd.SyncItem == null) {
							
							//
							// --- commands without a sync item
							//
							
							if (c.status.itemId != null) {
							
								engine.addSyncResult(c.status.itemId, false,
										3, c.status.code, null);
							}
						}
						else {
							
							engine.onCommandStatus(c.command, c.status, c.batchCmd.SyncItem);
						}
					}
				}
			}
			
			if ((newMappings != null && newMappings.size() > 0) || (mappings != null && mappings.size() > 0)) {

				dataAccess.saveBatch(newMappings, mappings);
		    	dataAccess.commitBatchResults(newMappings, mappings);
			}
		}
		
		// batchApply and the clearing below run even when nothing was collected. replacedIds is
		// set to null, so collectReplacedIds must run again before the next flush.
		dataAccess.batchApply();
		
		// --- release resources
		//
		
		contexts.clear();

		if(replacedIds != null){
			replacedIds.clear();
			replacedIds = null;
		}
	}
}
