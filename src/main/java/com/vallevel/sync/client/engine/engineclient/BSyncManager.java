/*
 * Runs a SyncML client session over HTTP. It builds sync engines and command engines from the
 * stored database parameters, writes each outgoing message through BSyncMLWriter, posts it, and
 * has BSyncMLReader parse the reply, which calls back into the handle* methods. Those callbacks
 * queue statuses, route commands to engines and set the shared flags pendingStatuses,
 * authenticated, errorCode, stopped and serverUrl, which the loop reads when composing the next
 * message. runSyncLoop repeats this exchange, bumping msgId and resetting cmdId each time, until
 * nothing is left to send, an error occurs or a stop arrives. A session must first be set up by
 * createEngines (through sync) or by resumeSync, both of which call initSyncState, and it ends in
 * closeEngines or, after a stop, in suspendSync, whose saved records are read back by resumeSync
 * and terminateSuspendedSyncs.
 */
package com.vallevel.sync.client.engine.engineclient;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.config.AppSyncConfig;
import com.vallevel.sync.client.devices.DeviceFactory;
import com.vallevel.sync.client.engine.parser.BSyncMLReader;
import com.vallevel.sync.client.engine.parser.BSyncMLWriter;
import com.vallevel.sync.client.engine.parser.ISyncHandler;
import com.vallevel.sync.client.engine.parser.PARSERENUM;
import com.vallevel.sync.client.engine.parser.SyncParserException;
import com.vallevel.sync.client.engine.parser.TAlert;
import com.vallevel.sync.client.engine.parser.TCredential;
import com.vallevel.sync.client.engine.parser.TDataStore;
import com.vallevel.sync.client.engine.parser.TDevInf;
import com.vallevel.sync.client.engine.parser.TGet;
import com.vallevel.sync.client.engine.parser.TItem;
import com.vallevel.sync.client.engine.parser.TPut;
import com.vallevel.sync.client.engine.parser.TResults;
import com.vallevel.sync.client.engine.parser.TSourceTarget;
import com.vallevel.sync.client.engine.parser.TStartSync;
import com.vallevel.sync.client.engine.parser.TStatus;
import com.vallevel.sync.client.engine.parser.TSyncCmd;
import com.vallevel.sync.client.engine.parser.TSyncHeader;
import com.vallevel.sync.client.http.BAbstractHttpConnection;
import com.vallevel.sync.client.http.BHttpConnection;
import com.vallevel.sync.client.http.BHttpException;
import com.vallevel.sync.client.http.BSyncHttpConnection;
import com.vallevel.sync.client.http.HttpRedirectException;
import com.vallevel.tools.BUtils;
import com.vallevel.tools.Base64;
import com.vallevel.tools.device.DeviceTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Acts as the ISyncHandler of its own BSyncMLReader, so every parse of a server reply lands in the
 * handle* methods below and works on the same state the send loop uses.
 */
public class BSyncManager implements ISyncHandler
{
	private static final boolean VERBOSE_LOG = CoreConfig.DEBUG && false;
	
	/**
	 * Number of MD5 authentication retries made in this session; reset to 0 by initSyncState, and
	 * the loop allows one retry, only while it is still 0 and md5Auth is configured.
	 */
	protected int authRetries;
	
	/**
	 * Engine picked by the last server Sync start whose target matched; handleSyncCmd routes item
	 * commands to it and handleEnd clears it.
	 */
	private BSyncEngine currentEngine;
	/**
	 * Engines for ordinary databases, in the order createEngines or resumeSync built them;
	 * buildRequest can shrink the array when an engine fails to build its alert, and handleSyncEnd
	 * relies on this order to look at the next engine.
	 */
	private BSyncEngine[] syncEngines;
	/**
	 * Engines for databases whose changedCount is 2001, 2002 or 2003; they write Gets and maps and
	 * take Results instead of sending alerts.
	 */
	private BCmdsEngine[] cmdsEngines;
	
	private BSyncMLWriter writer;
	private BSyncMLReader reader;
	
	/**
	 * URL the next request is posted to; it starts as the configured URL, possibly with a
	 * jsessionid inserted, and is replaced by a server RespURI or a redirect target.
	 */
	protected String serverUrl;
	protected String sessionId;
	/**
	 * Nonce decoded from a 401 challenge in handleStatus and used by writeHeader to build the MD5
	 * signature for the retry.
	 */
	protected String authNonce;
	
	/**
	 * Id of the message being built; starts at 1 and goes up by one per exchange in runSyncLoop.
	 */
	protected int msgId;
	/**
	 * Next command id inside the current message, handed out by nextCmdId and set back to 1 for
	 * each message.
	 */
	protected int cmdId;
	/**
	 * Last maxMsgSize put into a light-mode header, so an authenticated light header repeats it
	 * only when it changes.
	 */
	protected int lastMaxMsgSize;
	
	/**
	 * Session error set by the parse callbacks or the loop; any non-zero value makes isTerminated
	 * and isFinished return true.
	 */
	protected int errorCode;
	protected int httpStatusCode;
	
	/**
	 * Statuses answering received commands, queued by the handle* callbacks and by engines through
	 * addStatus, and written, then cleared, near the start of the next outgoing message.
	 */
	protected ArrayList<TStatus> pendingStatuses;
	/**
	 * A server Get for device info, kept until the next message answers it through writeResults.
	 */
	protected TGet pendingGet;
	
	/**
	 * Set once sendDevInf has run, even when it wrote nothing, so buildRequest adds device info at
	 * most once.
	 */
	protected boolean devInfSent;
	
	protected boolean authenticated;
	protected boolean serverChanged;
	/**
	 * Result of the last sendEngineData call, which also becomes the Final flag; handleSyncEnd
	 * reads it to decide whether canSend follows the server's Final flag.
	 */
	protected boolean readyToSend;
	/**
	 * Set from the server's Final flag in handleSyncEnd; while false the loop sends a non-final
	 * message without engine data.
	 */
	protected boolean canSend;
	protected boolean lightMode;
	protected boolean noDevInf;
	protected boolean serverStopRequested;
	/**
	 * Set by a client or server stop, and by closeEngines; while work remains, the loop then sends
	 * a suspend alert instead of engine data.
	 */
	protected boolean stopped;
	
	/**
	 * Set once the suspend alert has been written, and passed to each engine's endMessage.
	 */
	protected boolean suspended;
	/**
	 * True while a resumed session has not yet sent its first normal message; the loop then clears
	 * it and deletes the saved suspend state.
	 */
	protected boolean resuming;
	protected boolean resumeEnabled;
	/**
	 * Cleared by disableSuspendSave; while false, suspendSync terminates engines without saving
	 * their state.
	 */
	protected boolean saveSuspendInfos;
	
	protected BSuspendInfos suspendInfos;
	
	protected IConnectorFactory connectorFactory;
	
	/**
	 * Single buffer the HTTP connection reads replies into and the reader parses from, sized in
	 * initSyncState to the largest message size plus 1000 bytes.
	 */
	protected byte[] receiveBuffer;
	protected BHttpConnection httpConnection;
	protected BSyncInfos syncInfos;
	
	protected ISyncEvent eventListener;
	
	/**
	 * Default constructor.
	 */
	protected BSyncManager()
	{
	}
	
	/**
	 * A constructor with the given parameters.
	 * 
	 * @param connectorFactory - the connector factory.
	 * @param listener - a sync event listener.
	 * @param syncInfos - sync infos parameters.
	 */
	public BSyncManager(IConnectorFactory connectorFactory, ISyncEvent listener, BSyncInfos syncInfos)
	{
		this.connectorFactory = connectorFactory;
		this.syncInfos = syncInfos;
		this.eventListener = listener;
		
		// The writer starts limited to the largest configured message size; writeHeader narrows it
		// for each message.
		writer = new BSyncMLWriter(this.syncInfos.getMaxMaxMsgSize());
		// The reader gets this manager as its handler, so parsing a reply calls the handle*
		// methods of this class.
		reader = new BSyncMLReader(this);
		
		pendingStatuses = new ArrayList<TStatus>();
		serverChanged = false;
		
		lightMode = this.syncInfos.getApplicationConfig().lightMode;
		noDevInf = this.syncInfos.getApplicationConfig().noDevInf;
		resumeEnabled = this.syncInfos.getApplicationConfig().resumeEnabled;
		
		suspendInfos = new BSuspendInfos(this.syncInfos.getContext());
		
		// Suspend state is saved by default; only disableSuspendSave turns this off.
		saveSuspendInfos = true;
	}
	
	/**
	 * Return the connector factory for this
	 * manager.
	 * 
	 * @return the connector factory.
	 */
	public final IConnectorFactory getConnectorFactory()
	{
		return connectorFactory;
	}
	
	/**
	 * Return true if there is already a complete context 
	 * of suspend sync available.
	 * 
	 * @return true if a suspended context is available, false otherwise.
	 */
	public final boolean hasSuspendedSync()
	{
		// Checks the BSuspendInfos built in the constructor, or the one loaded by resumeSync.
		return suspendInfos.alreadyExist();
	}
	
	/**
	 * Return true if the server asked to stop the sync.
	 * 
	 * @return true if the server requested a stop.
	 */
	public final boolean isServerStopRequested()
	{
		return serverStopRequested;
	}
	
	/**
	 * Return true if the sync has been stopped.
	 * 
	 * @return true if the sync is stopped.
	 */
	public final boolean isStopped()
	{
		return stopped;
	}
	
	/**
	 * Return true if the suspend feature is enabled.
	 * 
	 * @return true if the suspend feature is enabled.
	 */
	public final boolean isResumeEnabled()
	{
		return resumeEnabled;
	}
	
	/**
	 * Disable the saving of the sync sources context
	 * on suspend. The given flag is ignored, the saving
	 * is always disabled.
	 * 
	 * @param disable the flag to disable the save of 
	 * the sync sources context.
	 */
	public final void disableSuspendSave(boolean disable)
	{
		saveSuspendInfos = false;
	}
	
	/**
	 * Terminate all suspended syncs. 
	 * 
	 * This method looks for a suspended sync context and,
	 * if there is an existing one, terminates the connector
	 * of each suspended sync source, resets its mapping and 
	 * cleans the saved suspend state.
	 * 
	 * @param connectorFactory the connector factory
	 * @param syncInfos contains information to sync.
	 */
	public static void terminateSuspendedSyncs(IConnectorFactory connectorFactory, BSyncInfos syncInfos)
	{
		BSuspendInfos suspendInfos = BSuspendInfos.load(syncInfos.getContext());
		
		if(suspendInfos.alreadyExist())
		{
			try 
			{
				// Each byte array is one database record written by suspendSync: two ints, a UTF
				// target URI, then whatever the engine's terminate wrote.
				ArrayList<byte[]> bls = suspendInfos.getByteArrays();
				
				// With no records there is nothing to terminate, so only the saved state is
				// removed.
				if (bls == null) 
				{
					suspendInfos.clean();
					return;
				}
				
				for(byte[] b: bls)
				{
		            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
	
					// Reads must follow the write order in suspendSync: the first int is the
					// database's totalCount, used here as the connector type, the second is its
					// changedCount.
					int type = dis.readInt();
					int totalCount = dis.readInt();
					// skip the target uri
					dis.readUTF();
					
					HashMap<String, Object> params = new HashMap<String, Object>();
			        // The second int of the record reaches the connector as the CR parameter.
			        params.put("CR", totalCount);
			        if(DeviceFactory.getInstance() != null)
			            params.put("DEVICE", DeviceFactory.getInstance());
			        
					IDataConnector connector = connectorFactory.createConnector(type, syncInfos.getContext());
					
					if(connector != null)
					{
						try 
						{
							// BSyncEngine.skipSuspendInfo is called on the stream first, so
							// connector.init continues reading from wherever it stops.
							BSyncEngine.skipSuspendInfo(dis);
							
							connector.init(params, dis);
							connector.terminate();
						}
						catch (Exception e) 
						{
							// A failing connector is only logged, so the loop goes on to the
							// remaining records and this record's mapping is still reset.
							Log.e(CoreConfig.logTag, "SYNC", e);
						}
					}
					
					dis.close();
					
					// The mapping for the type is reset whether or not a connector could be
					// created.
					BDataManager.resetMapping(syncInfos.getContext(), type);
				}
			} 
			catch(Exception e) 
			{
				// Any failure while reading ends the loop early and later records are not
				// processed, but the saved state is still cleaned below.
				Log.e(CoreConfig.logTag, "SYNC", e);
			}
			catch(OutOfMemoryError e)
			{
				Log.e(CoreConfig.logTag, "SYNC", e);
			}
			
			suspendInfos.clean();
        }
	}
	
	/**
	 * Initialize syncState object.
	 */
	private void initSyncState()
	{
		// Resets the per-session counters; msgId and cmdId both start at 1, so the first header
		// carries message id 1.
		httpStatusCode = 0;
		authRetries = 0;
		msgId = 1;
		cmdId = 1;
		authenticated = false;
		
		// alloc once for all the receiveBuffer
		receiveBuffer = new byte[syncInfos.getMaxMaxMsgSize() + 1000];
		// alloc the Http Connection
		httpConnection = new BSyncHttpConnection(syncInfos.getContext(), 
											   syncInfos,
											   receiveBuffer,
											   eventListener,
											   syncInfos.getHttpParams());
        // The connection created just above reads replies into receiveBuffer, the same array
        // runSyncLoop later passes to the reader.
        httpConnection.onStart();
		
		serverUrl = syncInfos.getServerURL();

		// set jSessionId
		String jSessionId = syncInfos.getJSessionId();
		// A stored jsessionid is reused only while younger than AppSyncConfig.jSessionIdTimeout;
		// an older one is reset and the plain URL is used.
		if ((jSessionId != null) && (jSessionId.length() > 0)) 
		{
			long jSessionDate = syncInfos.getJSessionIdDate();
			long diff = System.currentTimeMillis() - jSessionDate;
			syncInfos.getApplicationConfig();
			if (diff > AppSyncConfig.jSessionIdTimeout) 
			{
				syncInfos.resetJSessionId();
			} 
			else 
			{
				// The id goes before any query string, so a URL of the form path?a=1 becomes
				// path;jsessionid=S?a=1; without a '?' it is appended at the end.
				int index = serverUrl.indexOf("?");
				if(index == -1)
				{
					serverUrl += ";jsessionid=" + jSessionId;
				}
				else
				{
					serverUrl = serverUrl.substring(0, index) + ";jsessionid=" + jSessionId + serverUrl.substring(index);
				}
			}
		}
		
		// A new session is ready to send and allowed to send; canSend changes later only from the
		// server's Final flag.
		readyToSend = true;
		canSend = true;
		errorCode = 0;
		stopped = false;
		suspended = false;
		
		// A different server URL or login than the last recorded one marks the server as changed,
		// which makes buildRequest send device info and createEngines normalize the sync mode;
		// runSyncLoop records the new values only after an error-free run.
		if(!syncInfos.getServerURL().equals(syncInfos.getLastServerURL()))
		{
			serverChanged = true;
		}
		
		if(!syncInfos.getLogin().equals(syncInfos.getLastLogin()))
		{
			serverChanged = true;
		}
		
		// Each session starts with the largest message size; writeHeader lowers it per engine.
		writer.setMaxSize(syncInfos.getMaxMaxMsgSize());
		
		syncInfos.getLastSyncInfos().setLastSyncDate(System.currentTimeMillis());
		
		// the sync type is sent as the x-vox-synctype header of each request.
		httpConnection.setUrl(syncInfos.getSyncType());
	}
	
	/**
	 * Close all currently opened engines.
	 * 
	 * @param closeReason - closing reason, in this 
	 * case: close.
	 */
	public final void closeEngines(int closeReason)
	{
		// After this, sync() and resumeSync() on this manager return 8197 at once, because both
		// test stopped before anything clears it.
		stopped = true;
		
		if(syncEngines != null)
		{
			for(int i = 0; i < syncEngines.length; i++)
			{
				// Each engine gets its own close reason: 0 maps to 0 only once authenticated and
				// to 2 otherwise, 1 stays 1, any other value becomes 2; so closeEngines(0) before
				// the header was accepted terminates the engines with 2.
				int newCloseReason = 2;
				
				switch(closeReason)
				{
					case 0:
						if (authenticated == true)
						{
							newCloseReason = 0;
						}
						break;
					case 1:
						newCloseReason = 1;
						break;
						
				}
				
				syncEngines[i].terminate(newCloseReason, null);
			}
		}
		if(cmdsEngines != null)
		{
			for(int i = 0; i < cmdsEngines.length; i++)
			{
				BCmdsEngine.resetStatic();
			}
		}
		
		// Transfer size is recorded as bytes read plus redirect count, except for close reason 2.
		if(httpConnection != null && closeReason != 2)
		{
			syncInfos.getLastSyncInfos().setLastSyncSize( httpConnection.getBytesRead() + httpConnection.getRedirectCount() );
		}
		
		// With the connection gone, sync() finds a null httpConnection and would create engines
		// again.
		syncEngines = null;
		cmdsEngines = null;
		httpConnection = null;
		serverUrl = null;
		receiveBuffer = null;
	}
	
	/**
	 * Create each Sync and Get Engines. 
	 * 
	 * @return if success an error code: 0, otherwise an error code.
	 */
	public final int createEngines()
	{
		int nRet = 0;
		
		ArrayList<BSyncEngine> engines = new ArrayList<BSyncEngine>();
		ArrayList<BCmdsEngine> getEngines = new ArrayList<BCmdsEngine>();
		try
		{
			// A fresh start discards any saved suspend state before the session is set up.
			resuming = false;
			
			suspendInfos.clean();
			
			initSyncState();
			
			// The target must be set to the Engines in the SyncManager 
			// as it would be required for the DataStore
			Iterator<TDataBaseParameters> databaseIterator = syncInfos.getLastSyncInfos().getDatabases();
			if (databaseIterator != null && databaseIterator.hasNext())
			{
				boolean hasNext = true;
				do
				{
				TDataBaseParameters databaseParameters = databaseIterator.next();
				hasNext = databaseIterator.hasNext();
				
				try 
				{
					// Databases whose changedCount is 2001, 2002 or 2003 get a command engine;
					// every other database gets a sync engine.
					if (databaseParameters.changedCount == 2001 || databaseParameters.changedCount == 2002 || databaseParameters.changedCount == 2003)
					{
						getEngines.add(new BCmdsEngine(this, databaseParameters, eventListener, null, syncInfos.getDeviceId()));
					}
					else
					{
						// After a server or login change, the stored sync mode goes through
						// PARSERENUM.SyncMode.normalize and is written back into the parameters
						// before the engine is built.
						if (serverChanged)
						{
							int syncId = PARSERENUM.SyncMode.normalize(databaseParameters.changedCount);
							databaseParameters.changedCount = syncId;
						}
						BSyncEngine syncEngine = new BSyncEngine(this, databaseParameters, eventListener, null, syncInfos.getDeviceId(), true);
						engines.add(syncEngine);
					}
				}
				catch (SyncException uriex)
				{
					// A failing database does not stop the loop: the code is kept (8236 for
					// exception type 23, 8237 for 24, otherwise 8194) and later databases still
					// get engines, but sync() does not run the loop on a non-zero result.
					Log.e(CoreConfig.logTag, "SYNC - Error creating engine for database: " + databaseParameters.totalCount, uriex);
					if (uriex.getExceptionType() == 23)
						nRet = 8236;
					else if (uriex.getExceptionType() == 24)
						nRet = 8237;
					else
						nRet = 8194;
				}
				}
				while (hasNext);

				// An array stays null when no engine of that kind was built, which the other
				// methods test for.
				if (getEngines.size() > 0)
				{
					cmdsEngines = new BCmdsEngine[getEngines.size()];
					getEngines.toArray(cmdsEngines);
				}
				if (engines.size() > 0)
				{
					syncEngines = new BSyncEngine[engines.size()];
					engines.toArray(syncEngines);
				}
			}
		}
		catch(OutOfMemoryError e)
		{
			nRet = 8195;
			Log.e(CoreConfig.logTag, "SYNC - Error returned "+nRet, e);
		}
		catch(Exception e) 
		{
			nRet = 8194;
			Log.e(CoreConfig.logTag, "SYNC - Error returned "+nRet, e);
		}
		
		return nRet;
	}
	
	/**
	 * Return the number of changes specified by the client.
	 * 
	 * @param type	- the sync source type. 
	 * @return the number of changes, if the result get a value -1, that means
	 * the method fails.
	 */
	public final int getEngineResult(int type)
	{
		// Returns the change count of the first sync engine whose totalCount equals type, or -1
		// when none matches or the count throws.
		try
		{
			if(syncEngines != null)
			{
				for(int i = 0; i < syncEngines.length; i++)
				{
					TDataBaseParameters databaseParameters = syncEngines[i].getDbParameters();
					if(databaseParameters.totalCount == type)
					{
						return syncEngines[i].getNumberOfChanges(false);
					}
				}
			}
		}
		catch(SyncException e)
		{
			Log.e(CoreConfig.logTag, "SYNC", e);
		}
		
		return -1;
	}
	
	/**
	 * Check if the given engine specified by the sync source type 
	 * is finished.
	 * 
	 * @param type - the sync source type. 
	 * @return true if the sync engine is finished, otherwise false.
	 */
	public final boolean isEngineFinished(int type)
	{
		// Returns the matching engine's hasMoreData() value, or false when no sync engine has that
		// totalCount.
		if(syncEngines != null)
		{
			for(int i = 0; i < syncEngines.length; i++)
			{
				TDataBaseParameters databaseParameters = syncEngines[i].getDbParameters();
				if(databaseParameters.totalCount == type)
				{
					return syncEngines[i].hasMoreData();
				}
			}
		}
		
		return false;
	}
			
	/**
	 * The sync process.
	 * 
	 * @return the error code, otherwise 0.
	 */
	public final int sync()
	{
		// This local errorCode shadows the field; runSyncLoop returns the field's value and it is
		// copied here.
		int errorCode = 0;
		
		long timeStart = System.currentTimeMillis();
		if(stopped)
		{
			errorCode = 8197;
		}
		else
		{
			// Engines are only created while no connection exists; after resumeSync the connection
			// is already set, so the resumed engines are used as they are.
			if(httpConnection == null) 
			{
				errorCode = createEngines();
			}
			
			if (errorCode == 0)
			{
				try
				{
					errorCode = runSyncLoop();
				}
				catch (OutOfMemoryError oom)
				{
					errorCode = 8195;
					Log.e(CoreConfig.logTag, "SYNC - Error returned "+errorCode, oom);
				}
				catch (Exception e)
				{
					errorCode = 8194;
					Log.d(CoreConfig.logTag, "SYNC - Error returned "+errorCode, e);
				}
				finally
				{
					// Runs on every path, so duration and result are saved even after an exception
					// in the loop; the code returned is the one LastSyncInfos holds after
					// determineSyncResult, and that value decides unsetFirstSync.
					errorCode = saveLastSyncInfos(timeStart, errorCode);
					
					// Only success and the listed codes clear the first-sync flag; every other
					// code leaves it set for the next run.
					if(errorCode == 0 || errorCode == 8225 || 
							errorCode == 8212 || 
							errorCode == 8224 || 
							errorCode == 8200 || 
							errorCode == 8222)
					{
						syncInfos.unsetFirstSync();
					}
					syncInfos.save();
				}
			}
		}
		
		return errorCode;
	}

	/**
	 * Run the process of resuming sync
	 * 
	 * @param dataConnectorList - connector object list by target used in the target configuration for this sync
	 * 
	 * @return the error code, otherwise 0.
	 */
	public final int resumeSync (Hashtable<Integer, Object> dataConnectorList)
	{
		int errorCode = 0;
		
		ArrayList<BSyncEngine> engines = new ArrayList<BSyncEngine>();
		
		if(CoreConfig.DEBUG)
		{
			Log.d(CoreConfig.logTag,"SYNC: BSyncManager: resume sync.");
		}

		if(stopped)
		{
			if(CoreConfig.DEBUG)
			{
				Log.d(CoreConfig.logTag,"SYNC: BSyncManager: resume sync is suspended.");
			}
			
			errorCode = 8197;
		}
		else
		{
			// initSyncState runs before the saved state is read, so the connection and counters
			// exist even if no record is found.
			initSyncState();
			
			try
			{
				resuming = true;

				// Loads the records saved by suspendSync, replacing the empty BSuspendInfos made
				// in the constructor.
				suspendInfos = BSuspendInfos.load(syncInfos.getContext());
				
				ArrayList<byte[]> bls = suspendInfos.getByteArrays();
				
				// With nothing saved, a normal session is prepared through createEngines and 8201
				// is returned.
				if(bls == null)
				{
					if(CoreConfig.DEBUG)
					{
						Log.d(CoreConfig.logTag,"SYNC: BSyncManager: resume sync, but no suspended info found.");
					}
					
					createEngines();
					return 8201;
				}
				
				for(byte[] b: bls)
				{
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));

					// Read in the order suspendSync wrote them: totalCount, changedCount, target
					// URI; the engine constructor then reads its own state from the same stream.
					int type = dis.readInt();
					int totalCount = dis.readInt();
					// skip the target uri
					dis.readUTF();
					
					// The caller's table supplies the connector object for this database type; a
					// missing entry gives null.
					Object dataConnector = dataConnectorList.get(type);
					TDataBaseParameters databaseParameters = syncInfos.getLastSyncInfos().addDatabase(type, totalCount, dataConnector, null);
					BSyncEngine engine = new BSyncEngine(this, databaseParameters, eventListener, dis, syncInfos.getDeviceId(), true);

					engines.add(engine);

					dis.close();
				}
				
				errorCode = 0;
			}
			catch (SyncException e)
			{
				// An exception ends the reading of records; engines built from earlier records are
				// still installed below, with the error code kept.
				if (e.getExceptionType() == 23)
					errorCode = 8236;
				else if (e.getExceptionType() == 24)
					errorCode = 8237;
				else
					errorCode = 8194;
				Log.e(CoreConfig.logTag,"SYNC - Error returned " + errorCode, e);
			}
			catch (Exception e)
			{
				errorCode = 8194;
				Log.e(CoreConfig.logTag,"SYNC - Error returned "+errorCode, e);
			}
			catch (OutOfMemoryError e)
			{
				errorCode = 8195;
				Log.e(CoreConfig.logTag,"SYNC - Error returned "+errorCode, e);
			}
			
			// Only sync engines are restored; no command engine is built on resume.
			if(engines.size() > 0)
			{
		        // close the current connection
		        httpConnection.setAborted(true);

				// syncEngines is set while the connection is still non-null, so the next sync()
				// call skips createEngines and runs the loop with these engines.
				syncEngines = new BSyncEngine[engines.size()];
				engines.toArray(syncEngines);
			}
			else
			{
				if(CoreConfig.DEBUG)
				{
					Log.d(CoreConfig.logTag,"SYNC: BSyncManager: resume sync, but no sync engine found.");
				}
				
				// No engine could be rebuilt, so a normal session is prepared and 8201 returned.
				createEngines();
				errorCode = 8201;
			}
		}
		
		return errorCode;
	}
	/**
	 * Save last sync infos object.
	 * 
	 * @param startSyncTime - the start sync time, using to calculate the last sync duration.
	 * @param result - the sync result.
	 * @return the last sync error saved.
	 */
	private int saveLastSyncInfos(long startSyncTime, int result)
	{
		if(VERBOSE_LOG)
			Log.d(CoreConfig.logTag, "BSyncManager - =====> saveLastSyncInfos");
		
		// Duration is measured from the moment sync() started, including engine creation.
		syncInfos.getLastSyncInfos().setLastSyncDuration(System.currentTimeMillis() - startSyncTime);
		syncInfos.getLastSyncInfos().setLastSyncError(result);
		// determineSyncResult may change the stored error, so the method returns the stored value
		// rather than result.
		syncInfos.getLastSyncInfos().determineSyncResult();
		syncInfos.getLastSyncInfos().save(true);
		
		return syncInfos.getLastSyncInfos().getLastSyncError();
	}
	
	/**
	 * Suspend sync if possible. 
	 * 
	 * @param justcloseConnection - the flag used to close the connection or not.
	 */
	private void suspendSync(boolean justcloseConnection)
	{
		BSuspendInfos dataToSave = null;
		
		if(VERBOSE_LOG)
		{
			Log.d(CoreConfig.logTag, "SYNC: suspend synchronization, close only="+justcloseConnection+", _saveSuspendInfos="+saveSuspendInfos);
		}
		
		// State is saved only for a full suspend with saving enabled and at least one engine; with
		// justcloseConnection set, unfinished engines are terminated with reason 2 and nothing is
		// stored.
		if(!justcloseConnection && saveSuspendInfos && syncEngines != null && syncEngines.length > 0)
		{
			dataToSave = new BSuspendInfos(syncInfos.getContext(), syncEngines.length);
		}
		
		try 
		{
			if(syncEngines == null)
			{
				return;
			}
			
			for(int i = 0; i < syncEngines.length; i++)
			{
				if(!syncEngines[i].isTerminated())
				{
					// An engine already waiting for the last packet is terminated with reason 0
					// and saves nothing.
					if(syncEngines[i].isWaitingForLastPacket())
					{
						syncEngines[i].terminate(0, null);
					}
					else
					{
						if(dataToSave != null)
						{
							ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
							DataOutputStream oos = new DataOutputStream(baos);
							// Record header read back by resumeSync and terminateSuspendedSyncs:
							// totalCount, changedCount, target URI; terminate(0, oos) then appends
							// the engine's own state, so this order must stay in step with those
							// readers.
							oos.writeInt(syncEngines[i].getDbParameters().totalCount);
							oos.writeInt(syncEngines[i].getDbParameters().changedCount);
							oos.writeUTF(syncEngines[i].getTargetUri());
							syncEngines[i].terminate(0, oos);
							
							dataToSave.add(baos.toByteArray());
							
							oos.close();
						}
						else
						{
							syncEngines[i].terminate(2, null);
						}
					}
				}
			}
			
			// All records are saved together after every engine was handled; an IOException skips
			// this save.
			if (dataToSave != null)
			{
				dataToSave.save();
			}
		}
		catch(IOException e)
		{
			Log.e(CoreConfig.logTag, "SYNC", e);
		}
		finally
		{
			// The finally block always records the transfer size and drops engines and connection,
			// even when saving failed; unlike closeEngines it keeps receiveBuffer and leaves
			// stopped as it was.
			if(httpConnection != null)
			{
				syncInfos.getLastSyncInfos().setLastSyncSize(httpConnection.getBytesRead() + httpConnection.getRedirectCount());
			}
			
			syncEngines = null;
			cmdsEngines = null;
			httpConnection = null;
			serverUrl = null;
		}
	}
	
	/**
	 * Stop the Sync
	 * @param forceCloseConnection true to close the current connection
	 * @param signalClientSuspendMarked passed to each sync engine on suspend
	 * @param errorCode sent to the client with sync event callback
	 */
	public final void stopSync(boolean forceCloseConnection, boolean signalClientSuspendMarked, int errorCode)
	{
		// Acts only on the first request; later calls do nothing until stopped is cleared.
		if(!stopped)
		{
			Log.w(CoreConfig.logTag, "SYNC - stop requested from client, error code: " + errorCode + " forceCloseConnection="+forceCloseConnection);

			stopped = true;
			
			if(httpConnection != null)
			{
				// Only a forced stop ends the HTTP exchange now; otherwise the current request
				// completes and runSyncLoop puts a suspend alert into the next message.
				if (forceCloseConnection)
				{
					httpConnection.finish();
				}
			}
	
			if(syncEngines != null)
			{
				for(int i = 0; i < syncEngines.length; i++)
				{
					if(syncEngines[i] != null)
					{
						syncEngines[i].suspend(signalClientSuspendMarked);
					}
				}
			}
			
			// The listener gets event 6 with the given code; handleAlert passes 8197 for a server
			// stop.
			eventListener.onSyncEvent(6, errorCode, null);
		}
	}

	/**
	 * Build a new sync message from pending statuses, gets and syncs.
	 * 
	 * @throws SyncException - exceptions thrown during the building of the alerts.
	 * @throws IOException - input/output exceptions.
	 */
	private void buildRequest() throws SyncException, IOException
	{
		// Used for the first message and for the MD5 retry: header, device info when the server
		// changed, one alert per sync engine, command engine Gets, then the footer.
		writeHeader();

		// Calling sendDevInf here sets devInfSent, so the first-sync check below cannot add a
		// second device info block to the same message.
		if(serverChanged)
		{
			sendDevInf();
		}

		if(syncEngines != null)
		{
			TAlert[] alerts = new TAlert[syncEngines.length];
			
			int nErrors = 0;
			boolean bFirstSyncFound = false;
			for(int i = 0; i < syncEngines.length; i++)
			{
				try 
				{
					// Alerts are only collected here and written after the device info, so in the
					// message device info comes before the alerts.
					alerts[i] = syncEngines[i].buildAlert();
					// Device info is sent at most once per message. It is added when any engine
					// does a first sync or its connector asks for device info, and device info has
					// not already gone out.
					if (!devInfSent && bFirstSyncFound == false
							&& (syncInfos.isDatabaseFirstSync(syncEngines[i].getDbParameters().totalCount) || syncEngines[i].shouldSendDevInf()))
					{
						bFirstSyncFound = true;
					}
				} 
				catch(SyncException e)
				{
					// An engine that cannot build its alert gets result 8201 and is dropped from
					// the session instead of failing the whole request.
					Log.e(CoreConfig.logTag, "SYNC", e);
					syncEngines[i].setResultCode(8201);
					syncEngines[i] = null;
					nErrors++;
				}
			}
			
			if (nErrors > 0)
			{
				// Compacts the array and keeps order; with three engines and the second failing,
				// the new array holds the first and third.
				BSyncEngine[] engines = new BSyncEngine[syncEngines.length - nErrors];
				
				int iEngine = 0;
				for(int i = 0; i < syncEngines.length; i++)
				{
					if (syncEngines[i] != null)
					{
						engines[iEngine] = syncEngines[i];
						++iEngine;
					}
				}
				
				syncEngines = engines;
			}
			
			// Runs after compaction, so the device info lists only engines that built an alert.
			if(bFirstSyncFound)
			{
				sendDevInf();
			}

			// A failed engine left a null alert at its old index, which is skipped here.
			for(int i = 0; i < alerts.length; i++)
			{
				if(alerts[i] != null)
				{
					writer.writeAlert(alerts[i]);
				}
			}
		}
		
		if (cmdsEngines != null)
		{
			for (int i = 0; i < cmdsEngines.length; i++)
			{
				cmdsEngines[i].writeGet(writer);
			}
		}

		// On the first message readyToSend is still true from initSyncState, so the message is
		// marked Final.
		setFinalFlag(readyToSend);
	}
	
	/**
	 * Run the sync loop. 
	 * 
	 * Building the sync request from different alerts and statuses
	 * 
	 * @return the error status code.
	 */
	private int runSyncLoop()
	{
		boolean suspendAlertSent = false;
		boolean closeConnection = true;
		long startTime = 0;
		boolean authRetry = false;
		if (VERBOSE_LOG)
		{
			startTime = System.currentTimeMillis();
			Log.d(CoreConfig.logTag, "SYNC - sync, Start at : "+startTime);
		}
		
		// The session id is the current time in milliseconds as text; it goes into every full
		// header and into unauthenticated light headers.
		sessionId = String.valueOf(System.currentTimeMillis());
		// Event 1 reports the session start before anything is sent.
		if (eventListener != null)
			eventListener.onSyncEvent(1, 0, null);

		// build and initialize the connection (session start point) to the server
		try
		{
			// A failure building the first message closes the engines with reason 1 and ends the
			// session without sending.
			buildRequest();
		}
		catch (SyncException e)
		{
			errorCode = 8194;
			Log.e(CoreConfig.logTag,"SYNC",e);
			closeEngines(1);
			return errorCode;
		}
		catch (IOException e)
		{
			errorCode = 8194;
			Log.e(CoreConfig.logTag,"SYNC",e);
			closeEngines(1);
			return errorCode;
		}
		 
		boolean retryRequest;
		int nBytesRead = 0;
		do 
		{
			retryRequest = true;
			// The same bytes are resent on every redirect attempt.
			byte[] sendInfo = writer.getBytes();
			
			int iRetry = 0;
			while (retryRequest)
			{
				retryRequest = false;
				try 
				{	
					// send the request
					nBytesRead = ((BAbstractHttpConnection)httpConnection).sendRequest(serverUrl, sendInfo, true);
				}
				catch (HttpRedirectException rhex) 
				{
					// A redirect of exception type 24 with a non-empty target switches serverUrl
					// and resends; iRetry counts the resends from 0 to 5, so five redirects are
					// followed and the sixth ends the session with 8213.
					if (rhex.getExceptionType() == 24)
					{
						serverUrl = rhex.getMessage();
						if (serverUrl != null && serverUrl.length() > 0)
						{
							if (iRetry >= 5)
							{
								suspendSync(closeConnection);
								errorCode = 8213;
								return errorCode;
							}
							retryRequest = true;
							++iRetry;
						}
					}
				}
				catch (BHttpException httpex)
				{
					// Any other HTTP failure first suspends (only closing, without saving, while
					// closeConnection is still true), then maps the exception type to an error
					// code; types 16, 23 and 30 also keep the HTTP status for getHttpStatusCode.
					suspendSync(closeConnection);
					if (httpex.getExceptionType() == 16 || httpex.getExceptionType() == 23)
					{
						Log.e(CoreConfig.logTag, "SYNC", httpex);
						errorCode = 8196;
						httpStatusCode = httpex.getStatusCode();
					}
					else if (httpex.getExceptionType() == 30)
					{
						Log.e(CoreConfig.logTag, "SYNC", httpex);
						errorCode = 8243;
						httpStatusCode = httpex.getStatusCode();
					} 
					else if (httpex.getExceptionType() == 27)
					{
						if(CoreConfig.DEBUG)
						{
							Log.d(CoreConfig.logTag, "SYNC - Status code = 500, 502, 503, 504 received, starting wifi authentication process");
						}
						errorCode = 8233;
					}
					else if (httpex.getExceptionType() == 25)
					{
						if(CoreConfig.DEBUG)
						{
							Log.d(CoreConfig.logTag, "SYNC - Status code = 401 received, starting wifi authentication process");
						}
						errorCode = 8230;
					}
					else if (httpex.getExceptionType() == 26)
					{
						// A 403 or 401 gets its own code only when reportHttpAuthErrors is set;
						// otherwise both end up as 8232.
						if (httpex.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN && syncInfos.getApplicationConfig().reportHttpAuthErrors)
						{
							if (CoreConfig.DEBUG)
								Log.d(CoreConfig.logTag, "SYNC - Status code forbidden");
							errorCode = 8206;
						}
						else if (httpex.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED && syncInfos.getApplicationConfig().reportHttpAuthErrors)
						{
							if (CoreConfig.DEBUG)
								Log.d(CoreConfig.logTag, "SYNC - Status code unauthorized");
							errorCode = 8209;
						}
						else
						{
							if(CoreConfig.DEBUG)
							{
								Log.d(CoreConfig.logTag, "SYNC - Status code = 403 received, wifi authentication denied because cookie expired");
							}
							errorCode = 8232;
						}
					}
					else if(httpex.getExceptionType() == 28)
					{
						if (CoreConfig.DEBUG)
						{
							Log.d(CoreConfig.logTag, "SYNC - SSL error : SSLPeerUnverifiedException");
						}
						errorCode = 8234;
					}
					else if(httpex.getExceptionType() == 29)
					{
						if(CoreConfig.DEBUG)
						{
							Log.d(CoreConfig.logTag, "SYNC - Status code = 412 received : PRECONFITION_FAILED");
						}
						errorCode = 8235;
                   }
					else 
					{
						Log.e(CoreConfig.logTag, "SYNC", httpex);
						errorCode = 8213;
					}
					return errorCode;
				}
				catch (IOException e)
				{
					// Plain I/O failures also suspend and return 8196.
					suspendSync(closeConnection);
					Log.e(CoreConfig.logTag,"SYNC", e);
					errorCode = 8196;
					return errorCode;
				}
			}
			// A reply of zero bytes ends the loop without setting an error.
			if (nBytesRead > 0)
			{
				// The reader parses receiveBuffer up to nBytesRead and calls back into the handle*
				// methods, which update pendingStatuses, authenticated, errorCode and the engines
				// before the checks below.
				reader.setInput(receiveBuffer, nBytesRead);

				try 
				{
					reader.parse();
				}
				catch (IOException e2)
				{
					Log.e(CoreConfig.logTag,"SYNC", e2);
					suspendSync(closeConnection);
					errorCode = 8194;
					return errorCode;
				}
			
				// Another message is built only if the server did not ask to stop and isTerminated
				// finds work left; isTerminated stays false before MD5 auth has been tried, which
				// lets the loop reach the retry.
				if(!serverStopRequested && !isTerminated())
				{
					// The reply to the suspend alert has been read, so the exchange ends here and
					// the code after the loop suspends the engines.
					if (suspendAlertSent)
					{
						if(CoreConfig.DEBUG)
						{
							Log.d(CoreConfig.logTag, "SYNC - BSyncManager.sync(): client asks for suspend.");
						}
						break;
					}
					else if (!authenticated)
					{
						// One MD5 retry is allowed: the first rejection with md5Auth clears the
						// error and rebuilds the first message with the nonce stored by
						// handleStatus; a second rejection, or no md5Auth, closes the engines and
						// returns the current error.
						if(authRetries == 0 && syncInfos.getApplicationConfig().md5Auth)
						{
							errorCode = 0;
							authRetries++;
							authRetry = true;
						}
						else
						{
							closeEngines(0);
							return errorCode;
						}
					}
					// Each new message gets the next message id and command ids restart at 1.
					msgId++;
					cmdId = 1;

					try 
					{
						if(authRetry)
						{
							if (VERBOSE_LOG)
							{
								Log.d(CoreConfig.logTag, "SYNC - BSyncManager: auth retry.");
							}
							// Statuses answering the rejected message are dropped, since
							// buildRequest starts the session over.
							pendingStatuses.clear();
							authRetry = false;
							buildRequest();
						}
						else
						{
							// A normal follow-up message answers the reply: header, queued
							// statuses, then maps, before any new data.
							writeHeader();
							sendStatuses();
							sendMaps();
							// A stop that arrives while work remains becomes a suspend alert; if
							// everything finished anyway, the stop flag is cleared and the message
							// goes on as normal.
							if (this.stopped && !isTerminated())
							{
								if(CoreConfig.DEBUG)
								{
									Log.d(CoreConfig.logTag, "SYNC - BSyncManager: suspend detected.");
								}
								TAlert alert = new TAlert();
								alert.alertCode = nextCmdId();
								alert.sourceSpec = new TSourceTarget();
								alert.sourceSpec.locUri = syncInfos.getDeviceId();
								alert.targetSpec = new TSourceTarget();
								alert.targetSpec.locUri = syncInfos.getServerURL();
								// 0xE0 is 224, the same alert data type that handleAlert treats as
								// a server stop request.
								alert.alertDataType = 0xE0;
								writer.writeAlert(alert);
								suspendAlertSent = true;
								suspended = true;
								// The suspend message is always Final and carries no engine data.
								setFinalFlag(true);
							}
							else
							{
								if (this.stopped)
								{
									if(CoreConfig.DEBUG)
									{
										Log.d(CoreConfig.logTag, "SYNC - BSyncManager: suspend detected, but sync terminated then don't suspend.");
									}
									this.stopped = false;
								} 
								
								// A device-info Get received from the server is answered in this
								// message.
								if(pendingGet != null)
								{
									writeResults();
								}
								
								// When the server's last message was not Final, the client sends a
								// non-final message without engine data and is ready to send again
								// afterwards.
								if(canSend)
								{
									readyToSend = sendEngineData();
									setFinalFlag(readyToSend);
								}
								else
								{
									setFinalFlag(false);
									readyToSend = true;
								}
								// Once a normal message has been built, a later failure or suspend
								// saves engine state instead of only closing the connection.
								closeConnection = false;
								
								// Saved suspend state is deleted only when the resumed session
								// gets this far, so an earlier failure keeps it for another
								// resume.
								if (resuming)
								{
									resuming = false;
									suspendInfos.clean();
								}
							}
						}
					}
					catch (SyncException e)
					{
						errorCode = 8194;
						// Exception type 25 while building the message maps to 8239; other sync
						// exceptions to 8194.
						if (e.getExceptionType() == 25)
							errorCode = 8239;
						Log.e(CoreConfig.logTag,"SYNC",e);
						closeEngines(1);
						return errorCode;
					}
					catch (IOException e)
					{
						errorCode = 8194;
						Log.e(CoreConfig.logTag,"SYNC",e);
						closeEngines(1);
						return errorCode;
					}
				}	
				else
				{
					writer.writeTo((OutputStream) null);
				}
				// The loop ends on any error or when nothing was written for the next message;
				// otherwise writer.getBytes() sends it on the next pass.
				if(errorCode != 0 || writer.getLength() <= 0)
				{
					break;
				}
			}
			else
			{
				if(CoreConfig.DEBUG)
				{
					Log.d(CoreConfig.logTag, "SYNC - BSyncManager.sync(): empty server response.");
				}
				break;
			}
		} while(true);
		
		if(VERBOSE_LOG)
		{
			long endTime = System.currentTimeMillis();
			Log.d(CoreConfig.logTag, "SYNC - sync, Duration : "+(endTime-startTime));
		}
		
		// URL and login are stored as last used only after an error-free run, so a failed first
		// run against a new server keeps serverChanged set next time.
		if (serverChanged)
		{
			if (errorCode == 0)
			{
				syncInfos.setLastServerURL(syncInfos.getServerURL());
				syncInfos.setLastLogin(syncInfos.getLogin());
			}
		}
		
		// A finished session, or one never stopped, closes with reason 0; only a stop with work
		// left suspends the engines, saving their state if a normal message was sent, and returns
		// 8197.
		if (isTerminated() || !stopped)
		{
			if(VERBOSE_LOG)
			{
				Log.d(CoreConfig.logTag, "SYNC - BSyncManager.sync(): terminate the sync engine without error.");
			}
			closeEngines(0);
		}
		else
		{
			if(VERBOSE_LOG)
			{
				Log.d(CoreConfig.logTag, "SYNC - BSyncManager.sync(): terminate the sync engine in suspended mode.");
			}
			suspendSync(closeConnection);
			errorCode = 8197;
		}
		
		return errorCode;
	}
	
	/**
	 * Return the http status code.
	 * 
	 * @return the http status code.
	 */
	public final int getHttpStatusCode()
	{
		return httpStatusCode;
	}
	
	/**
	 * Return the sync command id and
	 * increment it.
	 * 
	 * @return the sync command id.
	 */
	public final int nextCmdId()
	{
		// Post-increment: right after a reset to 1 the calls return 1, 2, 3 in turn.
		return cmdId++;
	}
	
	/**
	 * Return the message id.
	 * 
	 * @return the message id.
	 */
	public final int getMsgId()
	{
		return msgId;
	}
	
	/**
	 * Add to the pending statuses a new TStatus 
	 * object.
	 * 
	 * @param status - The new status to be saved.
	 */
	public final void addStatus(TStatus status)
	{
		// Engines queue their statuses here; they go out with the next sendStatuses.
		pendingStatuses.add(status);
	}
	
	/**
	 * Find engine.
	 * 
	 * @param msgRef - the sync message ref.
	 * @param cmdRef - the sync command reference.
	 * @return the sync engine for the given message reference
	 * and command reference.
	 */
	private BSyncEngine findEngine(int msgRef, int cmdRef)
	{
		if(syncEngines != null)
		{
			for(int i = 0; i < syncEngines.length; i++)
			{
				// Engines are asked in order; the first whose removeItemRef returns true owns the
				// status and later engines are not asked.
				if(syncEngines[i].removeItemRef(msgRef, cmdRef))
				{
					return syncEngines[i];
				}
			}
		}
		
		return null;
	}

	/**
	 * Find engine by name.
	 * 
	 * @param name - engine name.
	 * @return return the sync engine for the given name.
	 */
	private BSyncEngine findEngineByName(String name)
	{
		for(int i = 0; i < syncEngines.length; i++)
		{
			String targetUri = syncEngines[i].getTargetUri();
			if(targetUri != null && targetUri.equalsIgnoreCase(name))
			{
				return syncEngines[i];
			}
		}
		
		return null;
	}

	/**
	 * Check if the sync is terminated or not.
	 * 
	 * @return true if the request is terminate.
	 */
	private boolean isTerminated()
	{
		// Until MD5 auth has been tried once, an unauthenticated session is never terminated, so
		// the loop goes on to the retry.
		if(!authenticated && syncInfos.getApplicationConfig().md5Auth && authRetries == 0)
		{
			if(VERBOSE_LOG)
			{
				Log.v(CoreConfig.logTag, "SYNC - BSyncManager.isTerminated(): false because MD5 auth not finalized.");
			}
			return false;
		}
		
		if(errorCode != 0)
		{
			if(VERBOSE_LOG)
			{
				Log.v(CoreConfig.logTag, "SYNC - BSyncManager.isTerminated(): true because error code is "+errorCode);
			}
			return true;
		}
		
		// Outside light mode handleSyncHeader queues a header status for every reply, so one
		// pending status alone does not keep the session open; in light mode no header status is
		// queued, so any pending one does. && binds tighter than || here.
		if(!lightMode && pendingStatuses.size() > 1 || lightMode && pendingStatuses.size() > 0)
		{
			if(VERBOSE_LOG)
			{
				Log.v(CoreConfig.logTag, "SYNC - BSyncManager.isTerminated(): false because some statuses are not sent: "+pendingStatuses.size());
			}
			return false;
		}

		// Every engine of both kinds must report terminated for the session to count as
		// terminated.
		if(syncEngines != null)
		{
			for(int i = 0; i < syncEngines.length; i++)
			{
				if(!syncEngines[i].isTerminated())
				{
					if(VERBOSE_LOG)
					{
						Log.v(CoreConfig.logTag, "SYNC - BSyncManager.isTerminated(): false because sync engine "+syncEngines[i].getDbParameters().totalCount+" not terminated");
					}
					return false;
				}
			}
		}

		if (cmdsEngines != null)
		{
			for(int i = 0; i < cmdsEngines.length; i++)
			{
				if(!cmdsEngines[i].isTerminated())
				{
					if(VERBOSE_LOG)
					{
						Log.v(CoreConfig.logTag, "SYNC - BSyncManager.isTerminated(): false because get engine "+cmdsEngines[i].getDbParams().totalCount+" not terminated");
					}
					return false;
				}
			}
		}
		
		if(VERBOSE_LOG)
		{
			Log.v(CoreConfig.logTag, "SYNC - BSyncManager.isTerminated(): true because all is terminated.");
		}
		
		return true;
	}
	
	/**
	 * Check if the sync is finished or not
	 * 
	 * @return true if finished otherwise false
	 */
	private boolean isFinished()
	{
		// Same checks as isTerminated, but without the MD5 exception and with isDone for sync
		// engines; handleStatus uses it to decide whether a 407 header status can be ignored.
		if(errorCode != 0)
		{
			return true;
		}
		
		if(!lightMode && pendingStatuses.size() > 1 || lightMode && pendingStatuses.size() > 0)
		{
			return false;
		}

		if(syncEngines != null)
		{
			for(int i = 0; i < syncEngines.length; i++)
			{
				if(!syncEngines[i].isDone())
				{
					return false;
				}
			}
		}

		if (cmdsEngines != null)
		{
			for(int i = 0; i < cmdsEngines.length; i++)
			{
				if(!cmdsEngines[i].isTerminated())
					return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Write the sync message header to the
	 * SyncML writer.
	 * 
	 * @throws IOException - input/output exceptions.
	 */
	private void writeHeader() throws IOException
	{
		int maxMsgSize = 0;
		
		// The message size comes from the first unfinished engine's database; if no engine is
		// unfinished, or its size is 0, the overall maximum is used.
		if(syncEngines != null)
		{
			for(int i = 0; i < syncEngines.length; i++)
			{
				if(!syncEngines[i].isTerminated())
				{	
					maxMsgSize = syncInfos.getMaxMsgSize(syncEngines[i].getDbParameters().totalCount);
					break;
				}
			}
		}
		
		if(maxMsgSize == 0)
		{
			maxMsgSize = syncInfos.getMaxMaxMsgSize();
		}
		
		writer.setMaxSize(maxMsgSize);
		
		TSyncHeader syncHeader = new TSyncHeader();
		boolean light = false;
		syncHeader.targetTarget = new TSourceTarget();
		syncHeader.targetTarget.locUri = syncInfos.getDeviceId();
		syncHeader.msgId = this.msgId;
		StringBuilder dbgMsg = new StringBuilder();
		
		// Full mode sends versions, session id and source URI in every header; the device key goes
		// only into headers sent before authentication.
		if(!lightMode)
		{
			syncHeader.verDTD = "1.2";
			syncHeader.verProto = "SyncML/1.2";
			syncHeader.sessionId = sessionId;
			
			syncHeader.sourceTarget = new TSourceTarget();
			// serverUrl carries any RespURI, redirect or jsessionid; the configured URL is the
			// fallback when it is empty.
			if(serverUrl != null && serverUrl.length() > 0)
			{
				syncHeader.sourceTarget.locUri = serverUrl;
			}
			else
			{
				syncHeader.sourceTarget.locUri = syncInfos.getServerURL();
			}
			dbgMsg.append("DeviceId : ").append(syncHeader.targetTarget.locUri)
				   .append(" Url :").append(syncHeader.sourceTarget.locUri);
			if(!authenticated)
			{
				syncHeader.sourceTarget.locName = DeviceTools.getDeviceKey();
				dbgMsg.append(" XVoxKey = ").append(syncHeader.sourceTarget.locName);
			}

			syncHeader.maxMsgSize = maxMsgSize;
		}
		else
		{
			// An authenticated light header is marked 1.2L and repeats maxMsgSize only when it
			// changed: sizes 8000 then 8000 send it once, a following 6000 sends it again.
			if(authenticated)
			{
				light = true;
				syncHeader.verDTD = "1.2L";
				
				if(maxMsgSize != lastMaxMsgSize)
				{
					syncHeader.maxMsgSize = maxMsgSize;
					lastMaxMsgSize = maxMsgSize;
				}
			}
		}

		// Credentials are added to every header until the server accepts them.
		if(!authenticated)
		{
			// Before authentication a light-mode header is built like a full one, but with version
			// 1.2L and always the configured URL.
			if(lightMode)
			{
				syncHeader.verDTD = "1.2L";
				syncHeader.verProto = "SyncML/1.2";
				syncHeader.sessionId = sessionId;
				
				syncHeader.sourceTarget = new TSourceTarget();
				syncHeader.sourceTarget.locUri = syncInfos.getServerURL();
				syncHeader.sourceTarget.locName = DeviceTools.getDeviceKey();
				dbgMsg.append("DeviceId : ").append(syncHeader.targetTarget.locUri)
					   .append(" Serverurl :").append(syncHeader.sourceTarget.locUri)
					   .append(" XVoxKey = ").append(syncHeader.sourceTarget.locName);
				syncHeader.maxMsgSize = maxMsgSize;
				lastMaxMsgSize = maxMsgSize;
			}
			
			if (!syncInfos.getApplicationConfig().md5Auth)
			{
				StringBuilder builder = new StringBuilder(100);
				// Basic auth joins login and password with ':' and Base64-encodes the bytes, so
				// login a with password b encodes a:b; the encoded text goes into authScheme and
				// the scheme names into password and username, as the TCredential fields are used
				// here.
				builder.append(syncInfos.getLogin()).append(":").append(syncInfos.getPassword());
				syncHeader.credentials = new TCredential();
				syncHeader.credentials.password = "b64";
				syncHeader.credentials.username = "syncml:auth-basic";
				syncHeader.credentials.authScheme = new String(Base64.encode(builder.toString().getBytes()));
			}
			else
			{
				// MD5 auth 
				syncHeader.targetTarget.locName = syncInfos.getLogin();
				syncHeader.credentials = new TCredential();
				syncHeader.credentials.password = "md5";
				syncHeader.credentials.username = "syncml:auth-md5";
				// The signature uses the nonce from the last 401 challenge; before one has
				// arrived, an empty nonce is passed instead.
				if (authNonce != null && authNonce.length() > 0)
				{
					syncHeader.credentials.authScheme = BUtils.buildEncodedSignature(syncInfos.getLogin(), syncInfos.getPassword(), authNonce);
				}
				else
				{
					syncHeader.credentials.authScheme = BUtils.buildEncodedSignature(syncInfos.getLogin(), syncInfos.getPassword(), "");
				}
			}
		}
		
		if (CoreConfig.DEBUG && (!TextUtils.isEmpty(dbgMsg)))
		{
			Log.d(CoreConfig.logTag, "SYNC - " + dbgMsg.toString());
		}
		
		// light is true only for authenticated light-mode headers.
		writer.writeSyncHeader(syncHeader, light);
	}
	
	/**
	 * Set the final flag.
	 * 
	 * @param finalFlag - the final flag state.
	 * @throws IOException - input/output exceptions.
	 */
	private void setFinalFlag(boolean finalFlag) throws IOException
	{
		writer.writeSyncFooter(finalFlag);
	}
	
	/**
	 * Write the requested results to the server.
	 * 
	 * @throws IOException	Occurs in case of respective input/output aborts
	 */
	private void writeResults() throws IOException
	{

		// Answers the stored device-info Get: its cmdId goes into statusCode and the message id
		// kept in numberOfItems by handleGet goes into msgRef, so the Results point back at that
		// Get.
		TResults results = new TResults();
		results.cmdId = nextCmdId();
		results.statusCode = this.pendingGet.cmdId;
		results.msgRef = this.pendingGet.numberOfItems;
		results.metaType = this.pendingGet.targetUri;
		results.items = new TItem[1];
		results.items[0] = new TItem();
		results.items[0].sourceTarget = this.pendingGet.items[0].sourceTarget;
		results.items[0].devInf = new TDevInf();
		results.items[0].devInf.model = syncInfos.getDeviceInfo().model;
		results.items[0].devInf.firmwareVersion = syncInfos.getDeviceInfo().software;
		results.items[0].devInf.softwareVersion = syncInfos.getDeviceInfo().software;
		results.items[0].devInf.oem = syncInfos.getDeviceInfo().oem;
		results.items[0].devInf.manufacturer = syncInfos.getDeviceInfo().manufacturer;
		results.items[0].devInf.hardwareVersion = syncInfos.getDeviceInfo().hardwareVersion;
		results.items[0].devInf.utc = true;
		results.items[0].devInf.devId = syncInfos.getDeviceId();
		results.items[0].devInf.devType = "Phone";
		results.items[0].devInf.supportLargeObjs = true;
		results.items[0].devInf.supportNumberOfChanges = true;
		
		// One data store per current sync engine, in engine order.
		results.items[0].devInf.dataStores = new TDataStore[syncEngines.length];
		// The results are marked noResponse.
		results.noResponse = true;
		
		for (int i = 0; i < syncEngines.length; i++)
		{
			results.items[0].devInf.dataStores[i] = syncEngines[i].getDataStore();
		}
		
		try
		{
			writer.writeResults(results);
		}
		catch (SyncParserException spe)
		{
			Log.e(CoreConfig.logTag,"SYNC", spe);
		}
		// Cleared even when writing failed, so each Get is answered at most once.
		pendingGet = null;

	}
	
	/**
	 * Send the device informations.
	 * 
	 * @throws IOException - input/output exceptions.
	 */
	private void sendDevInf() throws IOException
	{
		TGet get = new TGet();
		TPut put = new TPut();
		
		// Nothing is written in noDevInf mode or without sync engines, yet devInfSent is still set
		// below.
		if(!noDevInf && syncEngines != null)
		{
			if(CoreConfig.DEBUG)
			{
				Log.d(CoreConfig.logTag, "BSyncManager - =====> send DeviceInf ");
			}
			
			put.devInf = new TDevInf();
			put.cmdId = nextCmdId();
			put.sourceTarget = new TSourceTarget();
			// The Put carries the device info and the Get asks for the server's; both use
			// ./devinf12 and each takes its own command id.
			put.sourceTarget.locUri = "./devinf12";
	
			put.devInf.model = syncInfos.getDeviceInfo().model;
			put.devInf.firmwareVersion = syncInfos.getDeviceInfo().software;
			put.devInf.softwareVersion = syncInfos.getDeviceInfo().software;
			put.devInf.oem = syncInfos.getDeviceInfo().oem;
			put.devInf.manufacturer = syncInfos.getDeviceInfo().manufacturer;
			put.devInf.hardwareVersion = syncInfos.getDeviceInfo().hardwareVersion;
			put.devInf.utc = true;
			put.devInf.devId = syncInfos.getDeviceId();
			put.devInf.devType = "Phone";
			put.putType = "application/vnd.syncml-devinf+wbxml";
			put.devInf.dataStores = new TDataStore[syncEngines.length];
			put.devInf.supportLargeObjs = true;
			put.devInf.supportNumberOfChanges = true;
			
			for (int i = 0; i < syncEngines.length; i++)
			{
				put.devInf.dataStores[i] = syncEngines[i].getDataStore();
			}
			
			writer.writePut(put);
			
			get.cmdId = nextCmdId();
			get.targetUri = "application/vnd.syncml-devinf+wbxml";
			get.items = new TItem[1];
			get.items[0] = new TItem();
			get.items[0].sourceTarget = new TSourceTarget();
			get.items[0].sourceTarget.locUri = "./devinf12";
			
			writer.writeGet(get);
		}
		
		devInfSent = true;
	}

	/**
	 * Send engine data.
	 * 
	 * @return true if there are some data to send.
	 * @throws SyncException - sync exceptions.
	 * @throws IOException - input/output exceptions.
	 */
	private boolean sendEngineData() throws SyncException, IOException
	{
		boolean sendAlert = true;
		
		if(syncEngines != null)
		{
			// Engines are visited in order until a stop or until an engine call returns false; in
			// sequential mode the first engine that returns true ends the pass, so only one engine
			// adds data per message.
			for(int i = 0; i < syncEngines.length && !stopped && sendAlert; i++)
			{
				if(!syncEngines[i].isTerminated())
				{
					// An engine still sending items writes its Sync start; one waiting for the
					// last packet writes its remaining items.
					if (syncEngines[i].isSendingItems())
					{
						sendAlert = syncEngines[i].sendStartSync(writer);
						if (sendAlert && syncInfos.isSequential())
							return sendAlert;
					}
					else if (syncEngines[i].isWaitingForLastPacket())
					{
						sendAlert = syncEngines[i].sendItems(writer);
						if (sendAlert && syncInfos.isSequential())
							return sendAlert;
					}
				}
			}
		}
		
		// The last engine call's result, or true when no engine was called, becomes readyToSend
		// and the Final flag.
		return sendAlert;
	}
	
	/**
	 * Send the pending statuses.
	 * 
	 * @throws IOException - input/output exceptions.
	 */
	private void sendStatuses() throws IOException
	{
		Iterator<TStatus> i = pendingStatuses.iterator();
		TStatus status;
		while(i.hasNext())
		{
			try
			{
				status = i.next();
				// Statuses get command ids in queue order, after the header and before maps or
				// data.
				status.cmdId = nextCmdId();
				writer.writeStatus(status);
			}
			catch(SyncParserException e)
			{
				Log.e(CoreConfig.logTag, "SYNC - sendStatus", e);
			}
		}
		
		// The queue is cleared even for statuses that failed to write.
		pendingStatuses.clear();
	}
	
	/**
	 * Send map informations to server.
	 * 
	 * @throws IOException - input/output exceptions.
	 */	
	private void sendMaps() throws IOException
	{
		if (VERBOSE_LOG)
			Log.d(CoreConfig.logTag, "SYNC - BSyncManager: send Map");
		
		if (syncEngines != null)
		{
			for(int i = 0; i < syncEngines.length; i++)
			{
				// Only engines in their sending phase write a map-resume block and then their map;
				// command engines write their maps every time.
				if (syncEngines[i].isInSendingPhase())
				{
					syncEngines[i].sendMapResume(writer);
					syncEngines[i].sendMap(writer);
				}
			}
		}
		
		if (cmdsEngines != null)
		{
			for(int i = 0; i < cmdsEngines.length; i++)
			{
				cmdsEngines[i].writeMaps(writer);
			}
		}
	}
	
	
	/**
	 * Handle external sync commands.
	 * 
	 * @throws IOException - input/output exceptions.
	 */
	@Override
	public final void handleSyncCmd(TSyncCmd syncCmd) throws IOException
	{
		// Commands inside a Sync go to the engine picked by handleStartSync: 3 to handleDeleteCmd,
		// 4 and 8 to replaceEntry, whose stream the reader then writes the item data into, and 14
		// to handleSuccessfulCmd.
		if(currentEngine != null)
		{
			switch(syncCmd.cmdSequence)
			{
				case 3:
					currentEngine.handleDeleteCmd(syncCmd);
	
					return;
					
				case 8:				
				case 4:
					reader.setOutputStream(currentEngine.replaceEntry(syncCmd));
					return;
					
				case 14:
					currentEngine.handleSuccessfulCmd(syncCmd);					
					return;
					
				default:
					break;
			}
		}

		// Any other command, or one arriving outside a Sync, is answered with status 500,
		// referring to its first item.
		TStatus status = new TStatus();
		status.cmd = syncCmd.cmdSequence;
		if(syncCmd.items != null && syncCmd.items.length > 0)
		{
			if(syncCmd.items[0].sourceTarget != null)
				status.targetRef = syncCmd.items[0].sourceTarget.locUri;
			if(syncCmd.items[0].sourceTarget != null)
				status.sourceRef = syncCmd.items[0].sourceTarget.locUri;
		}
		status.msgRef = msgId;
		status.cmdRef = syncCmd.cmdId;
		status.code =  500;
		pendingStatuses.add(status);
	}
	
	/**
	 * Handle alert
	 * @param alert contain informations about the set alert from server
	 */
	@Override
	public final void handleAlert(TAlert alert)
	{
		// 224 is the value runSyncLoop also writes as 0xE0; when the server sends it, the
		// connection is closed at once and the engines are suspended.
		if(alert.alertDataType == 224)
		{
			if (VERBOSE_LOG)
				Log.d(CoreConfig.logTag, "SYNC - alert, server ask to stop the sync");
			
			serverStopRequested = true;
			stopSync(true, true, 8197);
		}
		else
		{
			// Other alerts are acknowledged with 200, using the alert's alertCode as the command
			// reference.
			TStatus status = new TStatus();
			status.cmd = 1;
			status.msgRef = msgId;
			status.cmdRef = alert.alertCode;
			status.code = 200;
			
			if(alert.items != null && alert.items.length > 0)
			{
				status.targetRef = alert.items[0].sourceTarget.locUri;
				status.sourceRef = alert.items[0].sourceTarget.locUri;
				
				// A timestamp in the first item's meta is parsed as a long and passed to the
				// listener as event 24.
				if (alert.items[0].metaInf != null && alert.items[0].metaInf.timestamp != null && this.eventListener != null)
				{
					TSyncInf syncInf = new TSyncInf();
					syncInf.timestamp = Long.parseLong(alert.items[0].metaInf.timestamp);
					this.eventListener.onSyncEvent(24, 0, syncInf);
				}
			}
			
			pendingStatuses.add(status);
		}
	}
	
	/**
	 * Handle start sync 
	 */
	@Override
	public final void handleStartSync(TStartSync sync)
	{
		int statusCode;

		// The server's target URI names the engine, matched without regard to case; currentEngine
		// stays set for the commands that follow until handleEnd.
		currentEngine = findEngineByName(sync.targetTarget.locUri);
		if(currentEngine == null)
		{
			// 12295 when no engine has that target; the status is still queued unless noResponse
			// is set.
			statusCode = 12295;
		}
		else
		{
			statusCode = 200;
			currentEngine.handleStartSync(sync);
		}

		if(!sync.noResponse)
		{
			TStatus s = new TStatus();
			s.cmd = 2;
			// References are swapped relative to the command: the status targetRef is the Sync's
			// source and sourceRef its target.
			s.targetRef = sync.sourceTarget.locUri;
			s.sourceRef = sync.targetTarget.locUri;
			s.msgRef = msgId;
			s.cmdRef = sync.cmdId;
			s.code = statusCode;
			pendingStatuses.add(s);
		}
	}

	/**
	 * Handle method used to reset the 
	 * current engine.
	 */
	@Override
	public final void handleEnd()
	{
		// BSyncEngine.reset is static and runs only when an engine was current; clearing
		// currentEngine makes later commands outside a Sync get a 500 status.
		if(currentEngine != null)
		{
			BSyncEngine.reset();
		}
		
		currentEngine = null;
	}
	
	/**
	 * Check the status code and return an application
	 * level indication, by default 0 could be returned
	 * for none or non understandable level.
	 * 
	 * @param status - status command.
	 * @return 1 if an application update is available
	 * or 2 if it is a critical one while synchronizing.
	 */
	private static int getAppUpdateLevel(TStatus status)
	{
		int ret = 0;

		if (status.items != null && status.items.length > 0)
		{
			// The first item with format x-update-app and type available or critical decides;
			// other items are passed over, and 0 is returned when none matches.
			for (TItem item : status.items)
			{
				if (item != null && item.metaInf != null)
				{
					if (item.metaInf.format != null && item.metaInf.format.equals("x-update-app") && item.metaInf.type != null)
					{
						if (item.metaInf.type.equals("available"))
							return 1;
						else if (item.metaInf.type.equals("critical"))
							return 2;
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Check if the server has sent an auth-token.
	 * 
	 * @param status to be checked.
	 * @return true if an auth-token has been found.
	 */
	private static boolean hasAuthToken(TStatus status)
	{
		if (status.items != null && status.items.length > 0)
		{
			for (TItem item : status.items)
			{
				if (item != null && item.metaInf != null)
				{
					if (item.metaInf.type != null && item.metaInf.type.equals("voxmobili/auth-token"))
					{
						return true;
					}
				}
			}
		} 
		return false;
	}
	
	/**
	 * Return the auth token passed.
	 * 
	 * @param status to be checked.
	 * @return the auth token.
	 */
	private static String getAuthToken(TStatus status)
	{
		String authToken = null;
		if (status.items != null && status.items.length > 0)
		{
			for (TItem item : status.items)
			{
				if (item != null && item.metaInf != null)
				{
					if (item.metaInf.type != null && item.metaInf.type.equals("voxmobili/auth-token"))
					{
						// The first item of the auth-token type decides: its data decoded as
						// UTF-8, or null when it has no data.
						if (item.data != null)
						{
							try
							{
								authToken = new String(item.data, "UTF-8");
							}
							catch (UnsupportedEncodingException e)
							{
								Log.e(CoreConfig.logTag,"SYNC",e);
							}
						}
						return authToken;
					}
				}
			}
		} 
		return authToken;
	}
	
	/**
	 * Handle a received status.
	 * 
	 * @param status - status message
	 * @throws SyncException - sync exceptions.
	 */
	@Override
	public final void handleStatus(TStatus status) throws SyncException
	{
		BSyncEngine syncEngine;
		
		switch(status.cmd)
		{
			// Alert statuses go to the engine found by findEngine; codes of 400 and above, except
			// 508, also send event 25 with the engine's totalCount.
			case 1:
				syncEngine = findEngine(status.cmdRef, status.msgRef);
				
				if(syncEngine != null)
				{
					syncEngine.handleStatus(status);
				}

				if (status.code != 508 && status.code >= 400)
				{
					if(VERBOSE_LOG)
					{
						Log.v(CoreConfig.logTag, "SYNC - Handling status for cmd Alert - RetCode ="+status.code);
					}
					if (syncEngine != null && syncEngine.getDbParameters() != null)
					{
						if(VERBOSE_LOG)
						{
							Log.v(CoreConfig.logTag, "SYNC - Handling status for cmd Alert - send event ALERT_ERROR");
						}
						eventListener.onSyncEvent(25, syncEngine.getDbParameters().totalCount, null);
					}
				}
				break;
				
			// Statuses for these commands are only passed on to the owning engine.
			case 2:
			case 3:
			case 9:
			case 4:
			case 5:
				syncEngine = findEngine(status.cmdRef, status.msgRef);
				
				if(syncEngine != null)
				{
					syncEngine.handleStatus(status);
				}
				break;
				
			// The header status drives authentication and session errors; an errorCode set here
			// makes isTerminated stop the loop after this reply.
			case 10:
				if(CoreConfig.DEBUG)
				{
					Log.d(CoreConfig.logTag, "SYNC - Handling status for cmd : StartMessage"
								+" - cmdId :\t"+ status.cmdId + " - retcode : "+ status.code);
				}
				
				// auth ok for syncHdrStatus
				if (!authenticated && (status.code == 212 || status.code == 217))
				{
					// Find an update app status message
					int appUpdateLevel = getAppUpdateLevel(status);
					
					// A critical update blocks the sync: 8215 is set and authenticated stays
					// false.
					if (appUpdateLevel == 2)
					{
						// impossible to sync with client critical update
						errorCode = 8215;
						break;
					} 
					
					// Event 22 for an available update takes precedence; event 23 is sent for code
					// 217 only when no update is flagged.
					if (appUpdateLevel == 1)
					{
						eventListener.onSyncEvent(22, -1, null);
					}
					else if (status.code == 217)
					{
						eventListener.onSyncEvent(23, -1, null);
					}
					
					// An auth token in the header status is stored in syncInfos before the session
					// is marked authenticated.
					if (hasAuthToken(status))
					{
						BSyncInfos syncInfos = BSyncManager.this.syncInfos;
						syncInfos.setAuthToken(getAuthToken(status));
					}
					
					authenticated = true;
					if (eventListener != null)
						eventListener.onSyncEvent(21, 0, null);
				}
				else if (authenticated && status.code != 212 && status.code != HttpURLConnection.HTTP_OK)
				{
					// handle the already authentified status
					//buggy server exception case : be careful that all engines finished 
					if ((status.code == 407) && isFinished())
					{
						if (CoreConfig.DEBUG)
						{
							Log.d(CoreConfig.logTag, "SYNC - internal error: SyncHdr response code = " + status.code);
						}
						break;
					}
					// After authentication, a header status other than 200 or 212 ends it with
					// 8210 for 406 and 8194 otherwise; a 407 once all engines are done is ignored.
					authenticated = false;
					if (status.code == HttpURLConnection.HTTP_NOT_ACCEPTABLE)
					{
						errorCode = 8210;
					}
					else
					{
						errorCode = 8194;
					}
					Log.e(CoreConfig.logTag,"SYNC - internal error: SyncHdr response code = "+status.code+" (was authenticated)");
				}
				// auth pending for syncHdrStatus
				else if (status.code == HttpURLConnection.HTTP_UNAUTHORIZED) // 401
				{
					// we receive a 401, try to reconnect with MD5
					if (authRetries <= 0 && syncInfos.getApplicationConfig().md5Auth)
					{
						// The first 401 with md5Auth stores the Base64-decoded nonce and leaves
						// errorCode at 0, so runSyncLoop rebuilds the first message with an MD5
						// signature; a 401 after that retry, or without md5Auth, sets 8209.
						if (status.chal != null && status.chal.nonce != null)
						{
							try 
							{
								byte[] nonceB64 = status.chal.nonce.getBytes("UTF-8");
								byte[] nonce = Base64.decode(nonceB64);
								authNonce = new String(nonce, "UTF-8");
								
								if (CoreConfig.DEBUG)
								{
									Log.d(CoreConfig.logTag, "SYNC - auth status, nonce = " + authNonce);
								}
							} 
							catch (Exception e) 
							{
								Log.e(CoreConfig.logTag, "SYNC", e);
							}
						}
					}
					else
					{
						// MD5 auth already tried, stop the sync
						errorCode = 8209;
					}
				}
				else
				{
					// The remaining header codes map one to one to error codes; 200 and 212 set
					// none, and any unlisted code gives 8194.
					int code = status.code;
					if (code == HttpURLConnection.HTTP_NOT_ACCEPTABLE) // 406
					{
						errorCode = 8210;
					}
					else if (code == HttpURLConnection.HTTP_FORBIDDEN) // 403
					{
						errorCode = 8206;
					}
					else if (code == HttpURLConnection.HTTP_BAD_METHOD) // 405
					{
						errorCode = 8223;
					}
					else if (code == HttpURLConnection.HTTP_UNAVAILABLE) // 503
					{
						errorCode = 8226;
					}
					else if (code == 601)
					{
						errorCode = 8220;
					}
					else if (code == 425)
					{
						errorCode = 8208;
					}
					else if (code == 602)
					{
						errorCode = 8221;
					}
					else if (code == 603)
					{
						errorCode = 8229;
					}
					else if (code == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) // 504
					{
						errorCode = 8231;
					}
					else if (code != HttpURLConnection.HTTP_OK && code != 212)
					{
						// other return codes not accepted
						errorCode = 8194;
						if(CoreConfig.DEBUG)
						{
							Log.d(CoreConfig.logTag, "SYNC - internal error: SyncHdr response code = "+status.code);
						}
					}
				}
				break;
				
			default:
				break;
		}
	}

	
	/**
	 * Handle the sync message header
	 * 
	 * @param syncHeader the sync message header.
	 */
	@Override
	public final void handleSyncHeader(TSyncHeader syncHeader)
	{
		// Light mode is dropped for the rest of the session as soon as the server answers with
		// another DTD version.
		if(lightMode && syncHeader.verDTD != null && !syncHeader.verDTD.equals("1.2L"))
				lightMode = false;

		// Get the server Url for next message
		if (syncHeader.respUri != null && syncHeader.respUri.length() > 0)
		{
			serverUrl = syncHeader.respUri;
			if(VERBOSE_LOG)
			{
				Log.d(CoreConfig.logTag, "SYNC - startMessage: ServerUrl = " + serverUrl);
			}
			
			// get jsessionid
			if (syncHeader.respUri != null)
			{
				// Everything after the 12 characters of ;jsessionid= is stored, so a RespURI
				// ending in ;jsessionid=AB1 stores AB1 for initSyncState to reuse in a later
				// session.
				int jSessionIdIndex = syncHeader.respUri.indexOf(";jsessionid=");
				if (jSessionIdIndex != -1)
				{
					String jSessionId = syncHeader.respUri;					
					jSessionId = jSessionId.substring(jSessionIdIndex + 12);
					if (jSessionId != null && jSessionId.length() > 0)
					{
						syncInfos.setJSessionId(jSessionId);
					}
				}
			}
		}
		
		
		if(syncEngines != null)
		{
			for(int i = 0; i < syncEngines.length; i++)
			{
				if(!syncEngines[i].isTerminated())
				{
					// Every unfinished engine is told a new message started before the reader
					// delivers its commands.
					syncEngines[i].startMessage();
				}
			}
		}
		
		if(cmdsEngines != null)
		{
			for(int i = 0; i < cmdsEngines.length; i++)
			{
				if(!cmdsEngines[i].isTerminated())
				{
					// BCmdsEngine.clearState is static and runs once for each unfinished command
					// engine.
					BCmdsEngine.clearState();
				}
			}
		}

		// Outside light mode every server header is acknowledged with 200 and command reference 0;
		// isTerminated allows for this one pending status.
		if(!lightMode)
		{
			TStatus status = new TStatus();
			status.cmd = 10;
			status.msgRef = msgId;
			status.cmdRef = 0;
			status.code = 200;
			
			if(syncHeader.sourceTarget != null)
				status.targetRef = syncHeader.sourceTarget.locUri;
			
			if(syncHeader.targetTarget != null)
				status.sourceRef = syncHeader.targetTarget.locUri;
			
			pendingStatuses.add(status);
		}
	}
	
	/**
	 * Handle put message.
	 * 
	 * @param put - the put object.
	 */
	@Override
	public final void handlePut(TPut put)
	{
		int statusCode;
		boolean found;
		String targetUri;
		
		statusCode = 200;
		// Each received data store goes to the engine whose target URI equals its SourceRef,
		// case-sensitive here; any unmatched store makes the whole status 12295, though matched
		// ones are still applied.
		if(put.devInf != null && put.devInf.dataStores != null && put.devInf.dataStores.length > 0)
		{
			for(int i = 0; i < put.devInf.dataStores.length; i++)
			{
				found = false;
				
				for(int j = 0; j < syncEngines.length; j++)
				{
					targetUri = syncEngines[j].getTargetUri();
					if(targetUri != null && put.devInf.dataStores[i] != null && targetUri.equals(put.devInf.dataStores[i].SourceRef))
					{
						syncEngines[j].setDataStore(put.devInf.dataStores[i]);
						
						found = true;
						break;
					}
				}
				
				if(!found)
				{
					statusCode = 12295;
				}
			}
		}
		
		if(!put.noResponse)
		{
			TStatus status = new TStatus();
			status.cmd = 6;
			status.msgRef = msgId;
			status.cmdRef = put.cmdId;
			status.code = statusCode;
			if(put.sourceTarget != null)
				status.sourceRef = put.sourceTarget.locUri;
			
			pendingStatuses.add(status);
		}
	}

	/**
	 * Handle get command.
	 * 
	 * @param get - the get command object.
	 */
	@Override
	public final void handleGet(TGet get)
	{
		int statusCode;
		
		statusCode = 200;
		// A device-info Get is answered later by writeResults; the current msgId is kept in
		// numberOfItems so the Results can point back at this message.
		if(get.targetUri != null && get.targetUri.equalsIgnoreCase("application/vnd.syncml-devinf+wbxml"))
		{
			pendingGet = get;
			pendingGet.numberOfItems = msgId;
		}
		else if(get.items[0].sourceTarget.locUri != null)
		{
			int index;
			// Other Gets name an engine and an item split at the last '/', so db/7 gives engine db
			// and item 7; the engine queues the item with msgId and cmdId for its answer.
			index = get.items[0].sourceTarget.locUri.lastIndexOf('/');
			if(index != -1)
			{
				String engineName = get.items[0].sourceTarget.locUri.substring(0, index);
				String itemName = get.items[0].sourceTarget.locUri.substring(index + 1);
				
				BSyncEngine syncEngine = findEngineByName(engineName);
				if(syncEngine != null)
				{
					syncEngine.addGetItem(new TGetItem(get.items[0].sourceTarget.locUri, msgId, get.cmdId, itemName));
				}
				else
				{
					statusCode = 12295;
				}
			}
			else
			{
				statusCode = 12295;
			}
		}
		else
		{
			statusCode = 12295;
		}
		
		if(!get.noResponse)
		{
			TStatus status = new TStatus();
			status.cmd = 7;
			status.msgRef = msgId;
			status.cmdRef = get.cmdId;
			status.code = statusCode;
			
			if(get.items[0].sourceTarget != null)
			{
				status.targetRef = get.items[0].sourceTarget.locUri;
			}
			
			pendingStatuses.add(status);
		}
	}
	
	/**
	 * Handle results.
	 * 
	 * @param results the results command.
	 * @throws IOException - input/output exceptions.
	 */
	@Override
	public final void handleResults(TResults results) throws IOException
	{
		if (results == null)
			return;
		
		int statusCode = results.statusCode;
		int msgRef = results.msgRef;
		BCmdsEngine cmdsEngine = null;
		
		if (cmdsEngines != null)
		{
			// A command engine claims the Results when matchesCommand accepts its statusCode and
			// msgRef, the same fields writeResults fills with a Get's command and message ids.
			for (int i = 0; i < cmdsEngines.length; ++i)
			{
				if (cmdsEngines[i].matchesCommand(statusCode, msgRef))
				{
					cmdsEngine = cmdsEngines[i];
					break;
				}
			}
		}
		
		if(results != null && results.items != null && results.items.length > 0)
		{	
			// Unclaimed Results are treated as server device info: data stores from the first item
			// that has any go to the engines whose target URI matches SourceRef, then a 200 status
			// is queued unless noResponse.
			if (cmdsEngine == null)
			{
				for (int i = 0; i < results.items.length; ++i)
				{
					if (results.items[i] != null && results.items[i].devInf != null
							&& results.items[i].devInf.dataStores != null && results.items[i].devInf.dataStores.length > 0)
					{
						for (int j = 0; j < syncEngines.length; j++)
						{
							String targetUri = syncEngines[j].getTargetUri();
							if (targetUri != null)
							{
								for (int k = 0; k < results.items[i].devInf.dataStores.length; k++)
								{
									if (results.items[i].devInf.dataStores[k] != null && targetUri.equals(results.items[i].devInf.dataStores[k].SourceRef))
									{
										syncEngines[j].setDataStore(results.items[i].devInf.dataStores[k]);
										break;
									}
								}
							}
						}
						break;
					}
				}
				
				
				if(!results.noResponse)
				{
					TStatus status = new TStatus();
					status.cmd = 9;
					status.msgRef = msgId;
					status.cmdRef = results.cmdId;
					status.code = HttpURLConnection.HTTP_OK;
					
					if(results.items[0].sourceTarget != null)
					{
						status.targetRef = results.items[0].sourceTarget.locUri;
					}					
					if(results.items[0].sourceTarget != null)
					{
						status.sourceRef = results.items[0].sourceTarget.locUri;
					}
					pendingStatuses.add(status);
				}
				return;
			}
			else
			{
				// Claimed Results give the reader the engine's output stream for the item data.
				reader.setOutputStream(cmdsEngine.processResults(results));
			}
		}
	}

	/**
	 * Handle sync end message.
	 * 
	 * @param finalFlag - the final flag for the given sync message.
	 */
	@Override
	public final void handleSyncEnd(boolean finalFlag)
	{
		if(syncEngines != null)
		{
			for(int i = 0; i < syncEngines.length; i++)
			{
				if(!syncEngines[i].isTerminated())
				{
					boolean hasMoreEngines;
					boolean engineFinal;
	
					// on a non final message, the next engine state decides for this engine
					if(!finalFlag && i + 1 < syncEngines.length)
					{
						// With engines A and B and a non-final message, A ends with both flags
						// equal to whether B has started; the last engine, or any engine on a
						// final message, gets the server's Final flag and no more engines.
						hasMoreEngines = syncEngines[i + 1].isStarted();
						engineFinal = hasMoreEngines;
					}
					else
					{
						hasMoreEngines = false;
						engineFinal = finalFlag;
					}
					
					if (syncEngines[i].endMessage(engineFinal, hasMoreEngines, suspended))
					{
						if ((i + 1) >= syncEngines.length)
							this.stopped = false;	// all sync sources and all changes have been sent => no need for the stopped (or suspend) flag anymore
					}
					
					// When an engine ends a final message with items still pending, every later
					// engine is told to check its number of changes again.
					if (engineFinal && syncEngines[i].hasPendingItems())
					{
						for (int j = i + 1; j < syncEngines.length; j++)
						{
							syncEngines[j].setCheckNumberOfChangeRequired(true);
						}
					}
				}
			}
		}
		if (cmdsEngines != null)
		{
			for (int i= 0; i < cmdsEngines.length; i++)
			{
				if (!cmdsEngines[i].isTerminated())
				{
					// Unfinished command engines end with the server's Final flag.
					cmdsEngines[i].setTerminated(finalFlag);
				}
			}
		}
		
		// canSend follows the server's Final flag, except that a non-final reply while the client
		// has nothing ready leaves canSend as it was.
		if(readyToSend || finalFlag)
		{
			canSend = finalFlag;
		}
	}
	
	/**
	 * Return the sync infos object.
	 * 
	 * @return the sync infos object.
	 */
	public final BSyncInfos getSyncInfos()
	{
		return syncInfos;
	}
	
	/**
	 * Return the current engine identifiers.
	 * 
	 * @return and array of ints or null if no engine ids
	 * configured.
	 */
	public final int[] getEngineIds()
	{
		int[] engineIds = null;
		
		if(syncEngines != null)
		{
			engineIds = new int[syncEngines.length];
			for(int i = 0; i < syncEngines.length; i++)
			{
				// A null engine leaves 0 in its slot.
				if(syncEngines[i] != null)
				{
					engineIds[i] = syncEngines[i].getDbParameters().totalCount;
				}
			}
		}
		
		return engineIds;
	}
	
	/**
	 * Return if the sync manager is in 
	 * light mode sync.
	 * 
	 * @return true if the light mode is Active.
	 */
	public final boolean isLightMode()
	{
		// Can turn false during a session when handleSyncHeader sees the server answer with
		// another DTD version.
		return lightMode;
	}

	/**
	 * Set the internal error code. The given code is
	 * ignored, a fixed error code is set.
	 * 
	 * @param code - internal error code.
	 */
	public final void setInternalError (int code)
	{
		errorCode = 8213;
	}
}
