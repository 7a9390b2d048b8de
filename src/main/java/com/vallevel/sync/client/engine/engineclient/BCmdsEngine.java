/*
 * Handles one database entry of a sync session, with dbParams.changedCount selecting the mode. In
 * mode 2001 it fetches the listed items with a Get, in 2003 it sends a local command built from
 * the same uid list, and in 2002 it only reads two counts from the first results. For 2001 the
 * constructor creates a BDataManager: writeGet opens it, processResults stores each returned item
 * through it, queues id mappings for added items and records per-item results in dbParams, and
 * writeMaps then sends the mappings. The command and message ids saved when a command is written
 * let matchesCommand pair incoming results with this engine.
 */
package com.vallevel.sync.client.engine.engineclient;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.parser.BSyncMLWriter;
import com.vallevel.sync.client.engine.parser.SyncParserException;
import com.vallevel.sync.client.engine.parser.TFilter;
import com.vallevel.sync.client.engine.parser.TGet;
import com.vallevel.sync.client.engine.parser.TItem;
import com.vallevel.sync.client.engine.parser.TMap;
import com.vallevel.sync.client.engine.parser.TMapItem;
import com.vallevel.sync.client.engine.parser.TOutputStream;
import com.vallevel.sync.client.engine.parser.TProperty;
import com.vallevel.sync.client.engine.parser.TResults;
import com.vallevel.sync.client.engine.parser.TSourceTarget;
import com.vallevel.sync.client.engine.parser.TSyncCmd;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class BCmdsEngine {

	private BSyncManager			syncManager;

	private TDataBaseParameters		dbParams;
	private ISyncEvent		eventListener;

	/**
	 * Number of items received completely; it becomes replacedCount in progress events.
	 */
	private int						itemCount;
	/**
	 * Progress record passed to the listener; its byte count builds up across the chunks of a
	 * truncated item.
	 */
	private TSyncInf				syncInfo;
	/**
	 * Set by the first processResults call, so count event 13 is sent only once.
	 */
	private boolean					initialized;
	private BDataManager				dataManager;

	/**
	 * Ids of the last Get or local command written, compared in matchesCommand.
	 */
	private int 					lastMsgId;
	private int						lastCmdId;
	/**
	 * Client ids used to fill results that lack a source. Filled only by loadIdMap and null when
	 * empty.
	 */
	private Hashtable<String, String> pendingIdMap;
	private boolean					terminated;

	/**
	 * Mappings from new client ids to server ids, queued by processResults and sent by writeMaps.
	 */
	private ArrayList<TMapItem> 	mapItems;
	

	static private final boolean debugLogging = CoreConfig.DEBUG && false;
	
	public BCmdsEngine(
			BSyncManager syncManager,
			TDataBaseParameters dbInfo,
			ISyncEvent syncListener,
			DataInputStream idMapStream, String idMapPath) throws IOException {

		this.syncManager = syncManager;
		dbParams = dbInfo;
		eventListener = syncListener;

		syncInfo = new TSyncInf (); 

		// Only 2001 engines get a data manager and a map list. In other modes both stay null, so
		// writeMaps and the 2001 branch of processResults need a 2001 engine.
		if( dbParams.changedCount == 2001){
			mapItems = new ArrayList<TMapItem> ();

			HashMap<String, Object> userDataIn = new HashMap<String, Object> ();
			// SE carries the listener, and UI carries the database's user data when it has any.
			userDataIn.put("SE", eventListener);
			if(dbParams.userData != null)
				userDataIn.put("UI", dbParams.userData);

			if (false) {
				loadIdMap(null);
			}

			dataManager = new BDataManager(syncManager.getConnectorFactory(), eventListener, dbParams.totalCount, userDataIn,
					null, syncManager.getSyncInfos().getContext(), true);
		}
	}

	public final TDataBaseParameters getDbParams() {
		return dbParams;
	}

	/*
	 * This method generates the get command for all items that correspond to the source uids
	 */
	public final void writeGet(BSyncMLWriter writer) throws SyncException,
	IOException {

		if (dbParams.changedCount == 2001) {

			TGet cmd = new TGet ();

			dataManager.open(2001, false);

			cmd.cmdId = syncManager.nextCmdId();

			cmd.sourceParentUri = dataManager.getLocalName();

			String params = dataManager.getParameters();
			if(params != null)
				cmd.sourceParentUri += params;

			// One item per uid: the local uid is the source, and a non-empty remote uid is added
			// as the target.
			cmd.items = new TItem[dbParams.uidList.length];

			for (int i = 0; i < dbParams.uidList.length; i++) {

				cmd.items[i] = new TItem ();

				cmd.items[i].sourceTarget = new TSourceTarget ();
				cmd.items[i].sourceTarget.locUri = dbParams.uidList[i].localUid;

				if (dbParams.uidList[i].remoteUid != null && dbParams.uidList[i].remoteUid.length() > 0) {
					//
					// -	Target LUID
					//
					cmd.items[i].targetTarget = new TSourceTarget ();
					cmd.items[i].targetTarget.locUri = dbParams.uidList[i].remoteUid;
				}

				TSourceTarget itemSource = cmd.items[i].sourceTarget;
				String filterRecord = dataManager.getFilterRecord();
				TProperty[] filterFields = dataManager.getFilterFields();

				// A filter record from the data manager takes priority and is sent as INCLUSIVE.
				// Otherwise a non-empty folderId becomes the filter value, together with the
				// database's own filter fields.
				if (filterRecord != null) {
					itemSource.filter = new TFilter ();
					itemSource.filter.filterValue = filterRecord;
					itemSource.filter.filterField = "INCLUSIVE";
				}
				else if (dbParams.folderId != null && dbParams.folderId.length() > 0) {
					//
					// --- filters on that folder
					//
					itemSource.filter = new TFilter ();
					itemSource.filter.filterValue = dbParams.folderId;
					itemSource.filter.properties = dbParams.filterFields;
				}

				// The fields to return come from the data manager when it has any, else from
				// dbParams. Either source replaces the properties set by the folder filter above.
				if (filterFields != null) {
					//
					// --- filtered fields will be returned
					//
					if (itemSource.filter == null) {

						itemSource.filter = new TFilter ();
					}

					itemSource.filter.filterFormat = "application/vnd.syncml-devinf+wbxml";
					itemSource.filter.properties = filterFields;
				}
				else if (dbParams.filterFields != null && dbParams.filterFields.length > 0) {
					//
					// --- filtered fields will be returned
					//
					if (itemSource.filter == null) {

						itemSource.filter = new TFilter ();
					}

					itemSource.filter.filterFormat = "application/vnd.syncml-devinf+wbxml";
					itemSource.filter.properties = dbParams.filterFields;
				}
			}

			writer.writeGet(cmd);
			
			terminated = false;

			// Saved so matchesCommand can recognise the Results that answer this Get. Modes other
			// than 2001 and 2003 write nothing and save nothing.
			this.lastCmdId = cmd.cmdId;
			this.lastMsgId = syncManager.getMsgId();
		}
		else if (dbParams.changedCount == 2003) {

			writeLocalCommand(writer);
		}
	}

	private void writeLocalCommand(BSyncMLWriter writer) throws SyncException {
		
		TSyncCmd cmd = new TSyncCmd(3);
		cmd.cmdId = syncManager.nextCmdId();
		IDataConnector connector;
		try {
			// The connector is created only to read the local name sent in the command; an
			// IOException becomes SyncException code 20.
			connector = syncManager.getConnectorFactory().createConnector(dbParams.totalCount, syncManager.getSyncInfos().getContext());
		} catch (IOException e) {
			throw new SyncException(20, e.getMessage());
		}
		cmd.metaVersion = connector.getLocalName();
		
		cmd.items = new TItem[dbParams.uidList.length]; 
		for (int i = 0; i < dbParams.uidList.length; i++) { 
			cmd.items[i] = new TItem();
			cmd.items[i].sourceTarget = new TSourceTarget();
			cmd.items[i].sourceTarget.locUri = dbParams.uidList[i].localUid;
			if (dbParams.uidList[i].remoteUid != null && dbParams.uidList[i].remoteUid.length() > 0) {
				cmd.items[i].targetTarget = new TSourceTarget();
				cmd.items[i].targetTarget.locUri = dbParams.uidList[i].remoteUid;
			}
		}
		
		try {
			writer.writeSyncCmd(cmd);
		} catch (SyncParserException e) {
			// Both branches rethrow with the parser's exception type.
			if (e.getExceptionType() != 7) {
				throw new SyncException(e.getExceptionType());
			}
			throw new SyncException(e.getExceptionType());
		}
		terminated = false;
		lastCmdId = cmd.cmdId;
		lastMsgId = syncManager.getMsgId();
	}
	
	public final TOutputStream processResults(TResults results) throws IOException {
		
		TOutputStream out = null;
		if (dbParams.changedCount == 2001) {
			
			int syncStatus;
			
			if (!initialized) {
				
				initialized = true;
				syncInfo.addedCount = dbParams.uidList.length;
				
				if(eventListener != null) // Notify the count
					eventListener.onSyncEvent(13, dbParams.totalCount, syncInfo);
			}
			
			// When pending ids exist, a result with a target but no source gets its source from
			// the map. Each id is removed once used, and the map is dropped when it becomes empty.
			if (pendingIdMap != null) {
				
				if (results.items[0].targetTarget != null &&
					results.items[0].targetTarget.locUri != null) {
					
					if (results.items[0].sourceTarget == null ||
						results.items[0].sourceTarget.locUri == null) {
						
						if (results.items[0].sourceTarget == null) {
							
							results.items[0].sourceTarget = new TSourceTarget ();
						}
	
						results.items[0].sourceTarget.locUri =
								pendingIdMap.remove(results.items[0].targetTarget.locUri);
						
						if (pendingIdMap.size() == 0 ) {
							
							pendingIdMap = null;
						}
					}
				}
			}
			
			// Only the first item of the results is read.
			TSyncItem syncItem = new TSyncItem ();
			
			if (results.items[0].sourceTarget != null) {
				
				syncItem.ClientId = results.items[0].sourceTarget.locUri;
			}
			else {
				
				// Without a source, the command reference stands in as the client id.
				syncItem.ClientId = results.cmdRef;
			}

			if (results.items[0].targetTarget != null) {
				
				syncItem.ServerId = results.items[0].targetTarget.locUri;
			}

			if (results.items[0].sourceParentTarget != null) {

				syncItem.ClientParentId = results.items[0].sourceParentTarget.locUri;
			}

			if (results.items[0].targetParentTarget != null) {
				
				syncItem.ServerParentId = results.items[0].targetParentTarget.locUri;
			}

			syncItem.EncodingType = results.items[0].metaInf.encoding;
			syncItem.Data = results.items[0].data;
			syncItem.Truncated = results.items[0].hasMoreData;
			
			if (results.items[0].metaInf.offset != null) {				
				syncItem.Offset = Integer.parseInt(results.items[0].metaInf.offset);
			}

			// Once a store returns 420, currentIndex becomes 8212. Every later result is then
			// skipped without storing and counted as 420.
			if (dbParams.currentIndex != 8212) {

				syncStatus = dataManager.storeItem(syncItem);

				if (syncStatus == 420) {
					dbParams.currentIndex = 8212;
				}
				
				if (syncItem.Output != null) {
					
					if (syncItem.Output.serverId == null) {
						
						syncItem.Output.serverId = syncItem.ServerId;
					}
				}
				out = syncItem.Output;
			}
			else {

				syncStatus = 420;
			}

			// Example: with 3 items complete, a truncated chunk of the fourth shows 4 if the data
			// manager supports truncated items, else 3. The final chunk raises itemCount to 4.
			if (!results.items[0].hasMoreData) {

				itemCount++;
				syncInfo.replacedCount = itemCount;
			}
			else {

				syncInfo.replacedCount = itemCount;
				
				if (dataManager.supportsTruncatedItem()) {
					syncInfo.replacedCount ++;
				}
			}
			
			if (results.items[0].metaInf.size != null) {
				
				syncInfo.timestamp = Long.parseLong(results.items[0].metaInf.size);
			}

			syncInfo.remoteName = syncItem.Display;
			syncInfo.localName = syncItem.ServerId;

			// Example: a chunk resuming at offset 1000 with 500 bytes of data gives 1500; later
			// chunks add their lengths. When there is no data, the output's bytesWritten replaces
			// the total.
			if (syncInfo.byteCount == 0) {
				syncInfo.byteCount = syncItem.Offset;
			}
			if (results.items[0].data != null) {

				syncInfo.byteCount += results.items[0].data.length;
			}
			else if (syncItem.Output != null) {

				syncInfo.byteCount = syncItem.Output.bytesWritten;
			}

			syncInfo.addedCount = dbParams.uidList.length;

			if(eventListener != null)
				eventListener.onSyncEvent(5, dbParams.totalCount, syncInfo);

			// Reset only after the final chunk, so the totals carry across the chunks of one item.
			if (!syncItem.Truncated) {
				
				syncInfo.reset();
			}

			String errItemId = syncItem.ClientId;
			int errCode = syncStatus;

			// 201 means the item was added locally, so a mapping is queued with the client id as
			// target and the server id as source. A missing client id turns the result into 500
			// instead.
			if (syncStatus == 201) {

				//
				//	Add mapping
				//

				if (syncItem.ClientId == null || syncItem.ClientId.length() == 0) {
					errCode = 500;
				}
				else {
					
					TMapItem mapItem = new TMapItem ();
					mapItem.targetTarget = new TSourceTarget ();
					mapItem.targetTarget.locUri = syncItem.ClientId;
					mapItem.sourceTarget = new TSourceTarget ();
					mapItem.sourceTarget.locUri = syncItem.ServerId;

					mapItems.add(mapItem);
				}
			}

			// Every code except 213 is recorded in dbParams.addedResults under the client id, in
			// insertion order, and a repeated id replaces the earlier entry. The id is held in
			// errorMessage and the code in itemCount.
			if (errCode != 213) {


				if (errItemId != null) {

					if (debugLogging) {
						Log.d(CoreConfig.logTag, "SYNC - addSyncResult() - " +
								"DbId = " + dbParams.totalCount + " Type = " + 1 + " Id = " + errItemId + " Error = " + errCode);
					}
					
					TSyncResult currentRes = new TSyncResult();
					currentRes.errorMessage = errItemId;
					currentRes.itemCount = errCode;
					currentRes.statusCode = 1;

					if (dbParams.addedResults == null) {

						dbParams.addedResults = new LinkedHashMap<String, TSyncResult> ();
					}

					dbParams.addedResults.put(currentRes.errorMessage, currentRes);
				}
			}
		}
		else if (dbParams.changedCount == 2002){

			if (!initialized) {
				
				initialized = true;
				// In 2002 mode the first two items carry decimal text: the first becomes
				// addedCount and the second timestamp, and both are reported once with event 13.
				if (results.items != null && results.items.length > 1) {
					
					syncInfo.addedCount = Integer.parseInt(new String(results.items[0].data));
					syncInfo.timestamp = Integer.parseInt(new String(results.items[1].data));
					
					if(eventListener != null) // Notify the count
						eventListener.onSyncEvent(13, dbParams.totalCount, syncInfo);
				}
			}
		}
		
		return out;
	}
	
	/**
	 * Reads a count, then that many UTF pairs (remote name, then local name) keyed by local name.
	 * On a read error the pairs already read are kept, and an empty map becomes null.
	 */
	private void loadIdMap(DataInputStream in) {

		pendingIdMap = new Hashtable<String, String> ();

		try {

			int mapSize;
			int i;
			String localName;
			String remoteName;

			mapSize = in.readInt();

			for (i = 0; i < mapSize; i++) {

				remoteName = in.readUTF();
				localName = in.readUTF();
				pendingIdMap.put(localName, remoteName);			
			}
		}
		catch (IOException e) {
			
			Log.e(CoreConfig.logTag, "SYNC", e);
		}

		if (pendingIdMap.size() == 0) {

			pendingIdMap = null;
		}
	}

	/**
	 * Needs a 2001 engine, since mapItems exists only there, and writes nothing when no item was
	 * added. The next command id goes into itemCount, the target is the database name and the
	 * source is the local name.
	 */
	public final void writeMaps(BSyncMLWriter writer)
			throws IOException {

		if(mapItems.size() > 0){
			TMap cmd = new TMap (); 

			cmd.itemCount = syncManager.nextCmdId();			

			cmd.targetTarget = new TSourceTarget ();
			cmd.targetTarget.locUri = dataManager.getDatabaseName();

			cmd.sourceTarget = new TSourceTarget ();
			cmd.sourceTarget.locUri = dataManager.getLocalName();

			cmd.mapItems = new TMapItem [mapItems.size()];
			mapItems.toArray(cmd.mapItems);

			writer.writeMap(cmd);		
		}
	}

	public static void clearState() {
		//	empty
	}

	/**
	 * writeGet and writeLocalCommand clear this flag each time they write a command.
	 */
	public final void setTerminated(boolean flag) {

		terminated = flag;
	}

	public final boolean isTerminated() {
		
		if (debugLogging) {
			
			Log.v(CoreConfig.logTag, "SYNC - BCmdsEngine.isTerminated(): " +
					"dbid=" + dbParams.totalCount + ", _terminated=" + terminated);			
		}
		
		return terminated;
	}

	public static void resetStatic() {
		//	empty
	}

	/**
	 * True only when both ids equal those saved by the last writeGet or writeLocalCommand.
	 */
	public final boolean matchesCommand(int cmdId, int msgId) {

		return lastCmdId == cmdId && lastMsgId == msgId;
	}
}
