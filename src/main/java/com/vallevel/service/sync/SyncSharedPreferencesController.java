package com.vallevel.service.sync;

import android.content.Context;
import android.util.Log;

import com.vallevel.api.sync.launcher.SyncConfigTransferMode;
import com.vallevel.app.CoreConfig;
import com.vallevel.tools.SharedPreferencesManager;

import java.util.ArrayList;

// Manage all preferences of the Sync
public class SyncSharedPreferencesController extends SharedPreferencesManager 
{

	// ---------- PRIVATE ---------- //
	private static final boolean		debugEnabled 							= SyncManager.LOCAL_DEBUG;

	/**
	 * Each selection key stores an int bit mask of database ids, and -1 means nothing has been
	 * saved yet.
	 */
	private static final String 		DBSSELECTIONAUTOSYNC				= "dbsselectionautosync";
	private static final String			PREF_ACCOUNTFILEPATH				= "prefaccountfilepath";
	private static final String 		DBSSELECTIONSCHEDULEDSYNC		= "dbsselectionscheduledsync";
	private static final String 		PREFTRANSFERMODEAUTO				= "preftransfermodeauto";

	// Constructor
	public SyncSharedPreferencesController( Context context, String storageFile ) 
	{
		super(context, storageFile);
	}

	// save db observed in Auto mode
	protected final void saveDbAutoSync(int p_dbId, boolean p_isObserved) 
	{
		if(debugEnabled){
			Log.d(CoreConfig.LOG_TAG, "SyncSharedPreferencesController - saveDbAutoSync - Database " + p_dbId +" - IsObserved : " + p_isObserved);
		}

		//gerer les dbs selectionnÃ©es : chaque db mappe sur un bit
		saveDbPrefsSync(DBSSELECTIONAUTOSYNC, p_dbId, p_isObserved);
	}

	// save Account File path
	protected final void saveAccountFilePath(String p_accountFilePath) 
	{
		if(debugEnabled){
			Log.d(CoreConfig.LOG_TAG, "SyncSharedPreferencesController - saveAccountFilePath - accountFilePath " + p_accountFilePath);
		}

		//sauver l'account file courant
		putString(PREF_ACCOUNTFILEPATH, p_accountFilePath);
		commit();
	}
	
	// get Account File path
	protected final String getAccountFilePath() 
	{
		if(debugEnabled){
			Log.d(CoreConfig.LOG_TAG, "SyncSharedPreferencesController - getAccountFilePath");
		}

		return getString(PREF_ACCOUNTFILEPATH, "");
	}

	// save db observed in scheduled mode
	protected final void saveDbScheduleSync(int p_dbId, boolean p_isScheduleSynced) 
	{
		if(debugEnabled){
			Log.d(CoreConfig.LOG_TAG, "SyncSharedPreferencesController - saveDbScheduleSync - Database " + p_dbId +" - IsScheduled : " + p_isScheduleSynced);
		}

		//gerer les dbs selectionnÃ©es : chaque db mappe sur un bit
		saveDbPrefsSync(DBSSELECTIONSCHEDULEDSYNC, p_dbId, p_isScheduleSynced);
	}
	
	// save db with the preference key
	private void saveDbPrefsSync(String prefsKey, int p_dbId, boolean p_isObserved) 
	{
		// get the current dbs already selected (view via the bits that are high)
		int dbsSelected = getInt(prefsKey, -1);
		if(debugEnabled){
			Log.d(CoreConfig.LOG_TAG, "SyncSharedPreferencesController - saveDbPrefsSync - dbs selected BEFORE = " + dbsSelected);
		}

		// A db id of -1 is ignored, so it can never be merged into the mask with the all-bits
		// value.
		if(p_dbId == -1)
		{
			if(debugEnabled){
				Log.d(CoreConfig.LOG_TAG, "SyncSharedPreferencesController - saveDbPrefsSync no action to do " + p_dbId);
			}
		}
		else if(p_isObserved)
		{
			//default value
			if(dbsSelected == -1)
			{
				//rien a filtrer en debut !
				dbsSelected = p_dbId;
				// The first saved id replaces the -1 default outright, since OR-ing into -1 would
				// leave every bit set.
				putInt(prefsKey, dbsSelected);
				commit();
			}
			else if(!((dbsSelected & p_dbId) == p_dbId))
			{
				//dbs selection -> add the new one to observe
				dbsSelected = (dbsSelected | p_dbId);
				// The mask is committed only when some bit of the id was missing, so repeat calls
				// make no write.
				putInt(prefsKey, dbsSelected);
				commit();
				if(debugEnabled){
					Log.d(CoreConfig.LOG_TAG, "SyncSharedPreferencesController - saveDbPrefsSync - Dbs selected AFTER = " + dbsSelected);
				}
			}
		}
		else
		{
			// not observed
			//default value
			if(dbsSelected == -1)
			{
				// Nothing was selected yet: an empty selection is stored, so that loading no
				// longer falls back to the default mask in which every database is selected.
				putInt(prefsKey, 0);
				commit();
			}
			//we only care about the databases we were already observing
			else if((dbsSelected & p_dbId) == p_dbId)
			{
				//dbs selection -> remove one
				dbsSelected = (dbsSelected ^ p_dbId);
				// XOR clears the id's bits here only because the check above proved they were all
				// set. For example, 2050 ^ 2 gives 2048.
				putInt(prefsKey, dbsSelected);
				commit();
				if(debugEnabled){
					Log.d(CoreConfig.LOG_TAG, "SyncSharedPreferencesController - saveDbPrefsSync - Dbs selected  AFTER = " + dbsSelected);
				}
			}
		}
				
	}

	// save Transfer Mode
	protected final void saveTransferMode(SyncConfigTransferMode p_transferMode, int transferMode) 
	{
		//controle du mode de transfert
		switch (p_transferMode) 
		{
			// Each transfer mode maps to its own bit (1, 2, 4, 8) and ALL maps to -1, which sets
			// every bit.
			case SYNC_TRANSFER_MODE_3G:
				transferMode=1;
				break;

			case SYNC_TRANSFER_MODE_4G:
				transferMode=4;
				break;

			case SYNC_TRANSFER_MODE_WIFI:
				transferMode=2;
				break;

			case SYNC_TRANSFER_MODE_MOBILE_NETWORK:
				transferMode=8;
				break;

			case SYNC_TRANSFER_MODE_ALL:
				transferMode=-1;
				break;

			// Any other mode keeps the caller's transferMode value, so that argument is the
			// fallback stored.
			default: break;
		}

		putInt(PREFTRANSFERMODEAUTO, transferMode);
		commit();
	}

	// return the list of databases in scheduled mode
	protected final int[] getScheduledSyncDbs(int[] dbs) 
	{	
		return loadDbSelection(DBSSELECTIONSCHEDULEDSYNC, dbs);
	}

	// return the list of databases in auto mode
	protected final int[] getAutoSyncDbs(int[] dbs) 
	{		
		return loadDbSelection(DBSSELECTIONAUTOSYNC, dbs);
	}

	private int[] loadDbSelection(String p_preference, int[] dbs) 
	{
		// The default starts at 0 and adds each id. For {2, 2048} it gives 2050, so an unsaved
		// key yields a mask in which both bits are set.
		int dbsDefault = 0;
		for(int db : dbs)
		{
			dbsDefault+=db;
		}

		int dbsSelected = getInt(p_preference, dbsDefault);
		// database modes that can be part of the selection, one bit each
		int[] dbsModes = 
			{
			2,
			2048
		};

		// A stored -1 (nothing selected) returns null rather than an empty array.
		if(dbsSelected != -1){

			//gerer les dbs selectionnÃ©es : chaque db mappe sur un bit
			ArrayList<Integer> listSyncMode = new ArrayList<Integer>();

			for(int i=0;i<dbsModes.length;i++){
				int curDbValue = dbsModes[i];

				// Only ids 2 and 2048 are tested. Other bits in the mask never reach the result.
				if((dbsSelected & curDbValue) > 0){
					listSyncMode.add(curDbValue);
				}
			}

			//traitement uniquement si on n'a pas tous selectionnes!
			if(listSyncMode.size() != dbsModes.length){

				// When both modes are selected, the original array is returned unchanged.
				// Otherwise a smaller array holds the matching ids in the same order.
				dbsModes = new int[listSyncMode.size()];

				for(int i=0;i<dbsModes.length;i++){
					dbsModes[i] = listSyncMode.get(i);
				}
			}
		}
		else{
			dbsModes = null;
		}

		return dbsModes;
	}

}
