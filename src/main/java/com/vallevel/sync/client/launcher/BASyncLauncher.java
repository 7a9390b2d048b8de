/*
 * Prepares and drives a sync session and relays engine progress to an optional listener. The
 * constructor builds an AppSyncConfig from its arguments, loads the shared BSyncInfos from it, and
 * then calls the subclass's initLauncher. startSync writes credentials, network, URL and the
 * database list into that BSyncInfos, then starts whichever ASyncLauncher getSyncLauncher returns.
 * The engine calls back onSyncEvent, which maps each TSyncInf onto the listener's flat arguments.
 * Because initLauncher runs inside this constructor, subclass fields are not yet initialized when
 * it runs; only the fields set here are usable.
 */
package com.vallevel.sync.client.launcher;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.config.AppSyncConfig;
import com.vallevel.sync.client.devices.DeviceFactory;
import com.vallevel.sync.client.engine.engineclient.ASyncLauncher;
import com.vallevel.sync.client.engine.engineclient.BDataManager;
import com.vallevel.sync.client.engine.engineclient.BSyncInfos;
import com.vallevel.sync.client.engine.engineclient.BSyncManager;
import com.vallevel.sync.client.engine.engineclient.IConnectorFactory;
import com.vallevel.sync.client.engine.engineclient.ISyncEvent;
import com.vallevel.sync.client.engine.engineclient.SyncLauncher;
import com.vallevel.sync.client.engine.engineclient.TDataBaseParameters;
import com.vallevel.sync.client.engine.engineclient.TSyncInf;
import com.vallevel.sync.client.engine.parser.PARSERENUM;
import com.vallevel.tools.VersionTools;

public abstract class BASyncLauncher implements ISyncEvent {
	/**
	 * Set to false here; gates the verbose traces in startSync, stopSync and onSyncEvent.
	 */
	protected static boolean debugEnabled = false;
	
	protected BSyncInfos syncInfos;
	protected Context context;
	protected ISyncLauncherEvent launcherEvent;
	protected IConnectorFactory connectorFactory;
	
	/**
	 * Use this interface in order to get notifications concerning the state of the sync
	 * @see ISyncEvent
	 */
	public interface ISyncLauncherEvent {
		/**
		 * Notification of the current state of sync
		 * 
		 * @param a_nState				// state of sync
		 * @param _nDbIndex				// index of database
		 * @param a_sDisplay			// string containing a message to display
		 * @param a_lSendedSize
		 * @param a_lSize				// total size of sync
		 * @param a_lSendedItem
		 * @param a_lItemCount			// number of items in sync
		 * @param a_lErrorMsgId			// errorMsgId if sync is in error state
		 */
		public boolean onSyncEvent(int a_nState, int _nDbIndex, String a_sDisplay, long a_lSendedSize, long a_lSize, long a_lSendedItem, long a_lItemCount, int a_lErrorMsgId);
	}

	/**
	 * Leaves every field null and skips initLauncher, so a subclass using it must set syncInfos
	 * itself before startSync or resetSyncData, both of which dereference it.
	 */
	protected BASyncLauncher() {
  
	}

	public BASyncLauncher(Context context, boolean append, String clientType, int p_nSyncMode,
			IConnectorFactory p_ConnectorFactory, ISyncLauncherEvent p_Event, int p_nLastSyncOperationListSize, boolean p_bWifiAuthByToken, boolean isNewClient, Object p_Extra) {
		this.connectorFactory = p_ConnectorFactory;
		this.launcherEvent = p_Event;
		this.context = context;

		// init device factory
		DeviceFactory.getInstance(context);

		// a) compute app full version
		String sAppVersion = VersionTools.getVersionName(this.context);
		
		// b) App sync config
		AppSyncConfig appConfig = new AppSyncConfig();
		appConfig.syncMode = p_nSyncMode;
		appConfig.computerType = 0;
		appConfig.computerName = "";
		appConfig.appVersion = sAppVersion;
		appConfig.clientType = clientType;
		appConfig.logsEnabled = CoreConfig.DEBUG ? true : false;
		appConfig.lastSyncOperationListSize = p_nLastSyncOperationListSize;
		appConfig.defaultMode = 0;
		appConfig.append = append;
		appConfig.wifiAuthByToken = p_bWifiAuthByToken;
		appConfig.useWsApi = true;
		// clientState is static, so this reset applies to every AppSyncConfig, not just appConfig.
		if(isNewClient)AppSyncConfig.clientState=0;

		// load all syncInfo configuration
		this.syncInfos = BSyncInfos.load(appConfig, context);
		// Must come after syncInfos is assigned, because BSyncLauncher's initLauncher hands
		// syncInfos to the engine.
		initLauncher();
	}

	public final int startSync(
			int a_Databases[],
			int a_nSyncMode[], 
			Object a_DbParams[], 
			String a_sServerUrl[][], 
			boolean a_bConvertMode, 
			boolean a_bStaticMode, 
			boolean a_bSyncMlLight, 
			boolean a_bForceStart, 
			boolean a_bForceSyncMlLight, 
			String a_sCurrentNetworkType,
			boolean a_bWifiAuthByToken,
			int p_nlastSyncListSize,
			boolean a_bNeedToUseUserPass,
			String a_sAppId,
			String a_sURL,
			String a_sUsername,
			String a_sPassword,
			int p_nMaxSyncJournalSize) {
		if(debugEnabled == true)
			Log.v(CoreConfig.logTag, "SYNC -  StartSync");
		
		int nRetVal;
		// Start mode is a bitmask: 4 is always set, 2 is added for static mode and 1 for a resume;
		// a static resume gives 4|2|1 = 7.
		int nStartSyncMode = 4;
		nStartSyncMode |= a_bStaticMode ? 2 : 0;

		// Determine if a sync authentification by providing a username / a password needs to be used
		if(a_bNeedToUseUserPass == true && a_sCurrentNetworkType.equals("wifi") == false) {
			if(TextUtils.isEmpty(a_sUsername) == false && TextUtils.isEmpty(a_sPassword) == false) {
				if(CoreConfig.DEBUG)
					Log.w(CoreConfig.logTag, "SYNC -  startSync: username and password not empty. configuration of sync is msisdn auth. Sync in 3g => username and password not defined in sync.");
			}
			
			syncInfos.setLogin("");
			syncInfos.setPassword("");
		} else {
			syncInfos.setLogin(a_sUsername);
			syncInfos.setPassword(a_sPassword);
		}
		
		syncInfos.setSequential(true);
		syncInfos.setNetworkType(a_sCurrentNetworkType);
		syncInfos.setSyncMlLight(a_bSyncMlLight);
		
		// The same URL is given for both server URL arguments.
		syncInfos.setServerURLs(a_sURL, a_sURL);
		// Called before the loop below adds this call's databases.
		syncInfos.getLastSyncInfos().freeDataBases();
		syncInfos.setWifiAuthByToken(a_bWifiAuthByToken);
		syncInfos.setAppId(a_sAppId);

		int nSyncMode = 0;
		// a_nSyncMode and a_DbParams are indexed in step with a_Databases, so both must be at
		// least as long; in convert mode each mode goes through PARSERENUM.SyncMode.convert first.
		for(int i=0; i<a_Databases.length; ++i) {

			nSyncMode = (a_bConvertMode) ? PARSERENUM.SyncMode.convert(a_nSyncMode[i]) : a_nSyncMode[i];

			syncInfos.addDatabase(a_Databases[i], nSyncMode, a_DbParams[i], null);
		}
		
		// Start sync mode 3 records the last sync as not automatic; any other value records it as
		// automatic.
		if(syncInfos.getStartSyncMode() == 3) {
			syncInfos.getLastSyncInfos().setLastSyncAuto(false);
		} else {
			syncInfos.getLastSyncInfos().setLastSyncAuto(true);
		}
		syncInfos.getLastSyncInfos().setSyncLastOperationsListSize(p_nlastSyncListSize);
		syncInfos.getLastSyncInfos().setSyncJournalSize(p_nMaxSyncJournalSize);
		syncInfos.setNewVersion(null);


		boolean bResume = false;
		// A resume is chosen only when neither force-start nor convert mode is set and the engine
		// reports a pending sync; the two start calls below then differ only by bit 1.
		if(!a_bForceStart && !a_bConvertMode && SyncLauncher.isSyncPending()) {
			bResume = true;
		}
		if(bResume) {
			if(debugEnabled == true)
				Log.v(CoreConfig.logTag, "SYNC -  Resume");

			// resume flag
			nStartSyncMode |= 1;
			nRetVal = getSyncLauncher().start(connectorFactory, this, nStartSyncMode);
		} else {
			if(debugEnabled == true)
				Log.v(CoreConfig.logTag, "SYNC -  Start");
			
			nRetVal = getSyncLauncher().start(connectorFactory, this, nStartSyncMode);
		}

		return nRetVal;
  }

	/**
	 * Delegates directly to the engine's finishSync with the same two arguments.
	 */
	public final void stopSync(boolean a_bJniCall, int a_nErrorMsgId) {

		if(debugEnabled == true)
			Log.v(CoreConfig.logTag, "SYNC -  StopSync" + " - errorCode" + a_nErrorMsgId);

		getSyncLauncher().finishSync(a_bJniCall, a_nErrorMsgId);

  }

	protected abstract ASyncLauncher getSyncLauncher();

  @Override
	public final boolean onSyncEvent(int a_nState, int _nDbId, TSyncInf a_EventInf) {
  		String sDisplay = null;
  		long lSendedSize = -1;
  		long lSize = -1;
  		long lSendedItem = -1;
  		long lItemCount = -1;
  		int lErrorMsgId = -1;

		if(BASyncLauncher.debugEnabled == true) {
			StringBuffer sLogTrace = new StringBuffer("event(");
			sLogTrace.append("a_nSyncState="+a_nState);
			sLogTrace.append(", _nDbId="+_nDbId);
			
			if(a_EventInf != null)
			{
				sLogTrace.append(", EventInf: ");
				sLogTrace.append("SendedItem="+a_EventInf.sendedItem);
				sLogTrace.append(", ItemCount="+a_EventInf.itemCount);
				sLogTrace.append(", SendedSize="+a_EventInf.sendedSize);
				sLogTrace.append(", Size="+a_EventInf.size);
				sLogTrace.append(", Display="+a_EventInf.display);
				sLogTrace.append(", HttpStatusCode="+a_EventInf.httpStatusCode);
			}
			else
			{
				sLogTrace.append(", a_EventInf=null");
			}
			sLogTrace.append(")");
			
			Log.d(CoreConfig.logTag, "SYNC - "+sLogTrace.toString()); 
		}
		
		// States 7 and 8 reuse slots: lSendedSize carries the database count, lItemCount the HTTP
		// status, and lErrorMsgId the _nDbId. States 12, 13 and 24 put itemCount in lSendedSize
		// and _nDbId in lSendedItem.
		switch (a_nState) {
			    case 4:
			    case 5:
			    {
	    			if(a_EventInf != null) 
	    			{
	    				sDisplay = a_EventInf.display;
	    				lSendedSize = a_EventInf.sendedSize;
	    				lSize = a_EventInf.size;
		    			lSendedItem = a_EventInf.sendedItem;
		    			lItemCount = a_EventInf.itemCount;	    				
	    			}
		    	}
		    	break;

			    case 7:
			    case 8:
			    {
					int nNbDatabases = syncInfos.getLastSyncInfos().getNbDatabases();
					TDataBaseParameters dataBaseParameter;
					for(int i = 0; i < nNbDatabases; ++i)
					{
						// The test does not depend on i, so either every database in the last-sync
						// info gets its first-sync flag cleared, or none does.
						if(_nDbId == 0) // if null dbIndex then we are in case of success sync for database: nDatabase (<==> nDbIndex), we can set dbFirstSync flag to false for the concerning database.
						{	
							dataBaseParameter = syncInfos.getLastSyncInfos().getLastDatabase(i);
							syncInfos.unsetDatabaseFirstSync(dataBaseParameter.id);
						}
					}
					lSendedSize = nNbDatabases;
					
					if(a_EventInf != null) {
						lItemCount = a_EventInf.httpStatusCode;
					}
					lErrorMsgId = _nDbId;
			    }
			    	break;

			    case 12:
			    case 13:
			    case 24:
			    {
			    	if(a_EventInf != null) 
	    			{
			    		lSendedSize = a_EventInf.itemCount;
			    		lSize = a_EventInf.size;
			    		lSendedItem = _nDbId;
	    			}
			    }
		    	break;

			    case 25:
			    {
			    	// A state 25 event with _nDbId 1 stops the sync with error id 8197; any other
			    	// id is silently absorbed.
			    	if(_nDbId == 1)
			    	{
			    		Log.e(CoreConfig.logTag, "SYNC - Alert error on SYNC_ACCOUNT => stop sync");
			    		stopSync(true, 8197);
			    	}
			    }
			    // the listener is not notified of this event
			    return true;
		}
		
		// Without a listener every event is acknowledged with true.
		if(launcherEvent == null)
		{
			return true;
		}
		else
		{
			return launcherEvent.onSyncEvent(a_nState, _nDbId, sDisplay, lSendedSize, lSize, lSendedItem, lItemCount, lErrorMsgId);
		}
  }

	protected abstract void initLauncher();
	
	/**
	 * Deletes the stored mappings for the given database ids through BDataManager.
	 */
	public final void prepareDatabases(int[] a_DatabaseIds) {
		BDataManager.deleteMappings(context, a_DatabaseIds);
	}

	/**
	 * Clears sync info, first-sync flags and last-sync info, then ends any suspended syncs using
	 * the same connector factory.
	 */
	public final void resetSyncData() {
		syncInfos.clean();
		syncInfos.resetFirstSync();
		syncInfos.getLastSyncInfos().clean();
		BSyncManager.terminateSuspendedSyncs(connectorFactory, syncInfos);
	}

	public final BSyncInfos getSyncInfos() {
		return syncInfos;
	}

}
