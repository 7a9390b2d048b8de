/*
 * Runs one synchronization pass over the configured databases through a BSyncManager that
 * subclasses must create in prepareDatabases, either on the calling thread or on a low-priority
 * background thread. start records the listener, factory and flags, then runSyncLoop prepares or
 * resumes the engines, counts pending changes, lets the listener veto the run and calls sync()
 * again for as long as the server asks to stop, switching to resume mode each time. Static fields
 * hold the shared sync infos and an active flag read by isSyncPending, while runCount limits
 * overlapping starts. The listener receives numbered events: 0 and 18 during preparation, 11 per
 * engine, 16 to confirm, 7 when the run is suspended and 8 when it ends.
 */
package com.vallevel.sync.client.engine.engineclient;

import android.content.Context;
import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public abstract class ASyncLauncher implements Runnable {
	
	static protected ASyncLauncher instance;
	static protected BSyncInfos syncInfos;
	static protected boolean syncActive;
	protected BSyncManager syncManager;
	protected int runCount;
	protected Thread thread;
	protected ISyncEvent eventListener;
	protected IConnectorFactory connectorFactory;
	protected int syncFlags;
	protected boolean hasChanges;
	protected int changeCount;
	
	static protected boolean debugLogging = CoreConfig.DEBUG && false;
	
	static public ASyncLauncher getInstance() {
		return instance;
	}
	
	static public boolean isSyncPending() {
		// The ternary binds looser than &&, so the running manager is asked only when syncActive
		// is set and a manager exists. Otherwise a throwaway manager built over the shared
		// syncInfos reports whether a suspended sync was saved.
		return syncActive && instance.syncManager != null ? instance.syncManager.isStopped() :
			new BSyncManager(null, null, syncInfos).hasSuspendedSync();
	}
	
	protected ASyncLauncher(BSyncInfos infos) {
		// Stored in a static field, so every launcher shares the infos passed by the last one
		// constructed.
		syncInfos = infos;
		thread = null;
		// -1 marks that the engines still need preparation, which runSyncLoop checks before
		// syncing.
		changeCount = -1;
	}
	
	public final int start(IConnectorFactory engineFactory, ISyncEvent syncListener, int startFlags) {
		
		int exitCode = 0;
		
		// Bit 4 runs the whole loop on the caller's thread and returns its result. Other flag
		// values start a thread and return 0 at once, or 8219 when rejected.
		if ((startFlags & 4) > 0) {

			eventListener = syncListener;
			connectorFactory = engineFactory;
			syncFlags = startFlags;
			syncActive = true;
			// Counted here because runSyncLoop decrements runCount on every path out of it.
			++runCount;
			exitCode = runSyncLoop();
		}
		else {
			
			// Example: the first start raises runCount from 0 to 1. A second start while that run
			// is busy sees 1, raises it to 2 and waits on the first thread. A third start sees 2
			// and gets 8219 without starting anything.
			if (runCount > 1) {
				
				exitCode = 8219;
			}
			else {
				
				++runCount;
				
				if (thread != null) {
				
					try {
					
						// Waits for the previous run so that a new thread is not started while the
						// old one still works on the shared fields.
						thread.join();
					}
					catch (Exception e) {
						
						Log.e(CoreConfig.logTag, "SYNC", e);
					}
					
					thread = null;
				}
				
				eventListener = syncListener;
				connectorFactory = engineFactory;
				syncFlags = startFlags;
				syncActive = true;
				thread = new Thread(this);
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();
			}
		}
		
		return exitCode;
	}
	
	public final void finishSync(boolean saveData, int errorCause) {
		
		if (syncManager != null) {
			
			try {
				syncManager.stopSync(saveData, false, errorCause);
			}
			catch (Exception e) {
				
				Log.e(CoreConfig.logTag, "SYNC", e);
			}
		}
	}

	/**
	 * Opens one database's data manager outside a sync run, with user data marking SYNC false and
	 * carrying the optional UI parent. It checks the database for modifications and returns its
	 * item count, or -1 when any step throws.
	 */
	static public int runSync(Context context, IConnectorFactory engineFactory, Object parent, int dbId) {
		
		int totalCount = -1;
		BDataManager dmEngine = null;
		
		HashMap<String, Object> userDataIn = new HashMap<String, Object>();
		userDataIn.put("SYNC", false);
		if (parent != null)
			userDataIn.put("UI", parent);

		try {

			dmEngine = new BDataManager(engineFactory, null, dbId, userDataIn, null, context, false);
			dmEngine.open(200, false);
			dmEngine.checkModifications(false, false);
			totalCount = dmEngine.getItemCount();
		}
		catch (Exception e) {
			
			Log.e(CoreConfig.logTag, "SYNC", e);
		}
		
		// Closed whenever construction succeeded, even if open or the count failed.
		if (dmEngine != null)
			dmEngine.close(2, null, null, null);
		
		return totalCount;
	}
	
	// --- run
	
	protected abstract void prepareDatabases();
	
	/**
	 * The same TSyncInf is reused for every engine, so each event 11 carries only that engine's
	 * result in addedCount, while changeCount accumulates the total.
	 */
	private void countChanges() {
		
		if (debugLogging) Log.d(CoreConfig.logTag, "SYNC - SyncLauncher.checkNumberOfChanges");
		
		changeCount = 0;
		int ids[] = syncManager.getEngineIds();

		if (ids != null) {
			
			String logMsg = "";
			TSyncInf infos = new TSyncInf();
			
			for (int i = 0; i < ids.length; i++) {

				infos.addedCount = syncManager.getEngineResult(ids[i]);
				changeCount += infos.addedCount;
				if (debugLogging) {
					logMsg+="SYNC - SyncLauncher.checkNumberOfChanges: dbId=" + ids[i] + ", # = " + changeCount;
				}
				if(eventListener != null){
					eventListener.onSyncEvent(11, ids[i], infos);
				}
			}
			if (debugLogging) {
				Log.d(CoreConfig.logTag, logMsg);
			}
		}
	}
	
	private void updateChangeFlag() {
		
		hasChanges = false;
		int ids[] = syncManager.getEngineIds();
		
		if (ids != null) {
			
			for (int i = 0; i < ids.length; i++) {
				
				// Stops at the first engine that reports finished, so a later engine cannot clear
				// the flag.
				hasChanges = syncManager.isEngineFinished(ids[i]);
				
				if (hasChanges) {
					
					break;
				}
			}
		}
	}
	
	private int runSyncLoop() {
		
		int lastError;
		
		do {
			
			// Preparation runs on the first pass and again after each server stop request, because
			// that request sets changeCount back to -1.
			if (changeCount == -1 || syncManager == null) {
				
				//
				// --- preparation
				//
				
				if (eventListener != null) {
					
					//
					// --- REMARK: this can be sent more than one time - when the sync is resumed
					//
					
					eventListener.onSyncEvent(0, 0, null);
					changeCount = 0;
					ArrayList<Integer> uidList = new ArrayList<Integer> ();
					
					Iterator<TDataBaseParameters> it = syncInfos.getLastSyncInfos().getDatabases();
					int[] idLocal = null;
					if(it!=null && it.hasNext()){
						while(it.hasNext()){
							TDataBaseParameters db = it.next();
							// Databases with changedCount 2001 or 2002 are left out; event 18
							// reports only how many others there are.
							if(db.changedCount != 2001 && db.changedCount != 2002)
								uidList.add(db.totalCount);
						}
						if(uidList.size()>0){
							idLocal = new int[uidList.size()];
							Iterator<Integer> itIdLocal = uidList.iterator();
							int idx = 0;
							while(itIdLocal.hasNext()){
								idLocal[idx] =  itIdLocal.next(); idx++;
							}
						} 
					}

					int dbCount = 0;
					if (idLocal != null)
						for (int i = 0; i < idLocal.length; i++) 
							dbCount++;
					eventListener.onSyncEvent(18, dbCount, null);
				}
				
				// prepareDatabases must leave syncManager set, because the following steps call it
				// without a null check.
				prepareDatabases();
				
				if ((syncFlags & 8) > 0)
					syncManager.disableSuspendSave(false);
				
				// Bit 1 resumes a stopped sync: each saved database's userData is keyed by its
				// totalCount and handed to resumeSync after the stored list is freed.
				if ((syncFlags & 1) > 0) {
					
					if (debugLogging) Log.d(CoreConfig.logTag, "SYNC - previous sync was stopped, so resume the sync");
					
					Iterator<TDataBaseParameters> dbIt = syncInfos.getLastSyncInfos().getDatabases();
					Hashtable<Integer, Object> userDataMap =
							new Hashtable<Integer, Object>(syncInfos.getLastSyncInfos().getNbDatabases());
					while (dbIt.hasNext()) {
						TDataBaseParameters db = dbIt.next();
						if (db != null && db.userData != null)
							userDataMap.put(db.totalCount, db.userData);
					}
					syncInfos.getLastSyncInfos().freeDataBases();
					lastError = syncManager.resumeSync(userDataMap);
				}
				else {
					lastError = syncManager.createEngines();
				}

				if (lastError != 0) {
					
					if (CoreConfig.DEBUG) {
						Log.d(CoreConfig.logTag, "SYNC - interrupting sync due to incorrect initialization: " + lastError);
					}
					// Leaves the loop for the common ending, which reports lastError with event 7
					// or 8.
					break;
				}
				
				countChanges();
				updateChangeFlag();
				
				if (syncManager.isStopped()) {
					
					syncInfos.getLastSyncInfos().setLastSyncError(8197);
					if (eventListener != null) {
						eventListener.onSyncEvent(7, 8197, null);
					}
					syncActive = false;
					syncManager.closeEngines(2);
					syncManager = null;
					changeCount = -1;
					--runCount;
					return 8197;
				}
				
				// Bit 2 ends the run early with 8214 when no engine finished and no changes were
				// counted.
				if (!hasChanges && changeCount == 0 && (syncFlags & 2) > 0) {
					
					syncManager.closeEngines(2);
					syncManager = null;
					changeCount = -1;
					if (eventListener != null) {
						eventListener.onSyncEvent(8, 8214, null);
					}
					syncActive = false;
					--runCount;
					return 8214;
				}
				
				// The listener can cancel the run by returning false for event 16.
				if (eventListener != null && !eventListener.onSyncEvent(16, syncFlags, null)) {
					
					syncManager.closeEngines(2);
					syncManager = null;
					changeCount = -1;
					if (eventListener != null) {
						eventListener.onSyncEvent(8, 8214, null);
					}
					syncActive = false;
					--runCount;
					return 8214;
				}
			}
			
			lastError = syncManager.sync();
			
			if (syncManager.isServerStopRequested()) {
				
				// Switches to resume mode and forces preparation again on the next pass.
				syncFlags |= 1;
				changeCount = -1;
			}
		}
		while (syncManager.isServerStopRequested());
		
		syncActive = false;
		changeCount = -1;
		--runCount;
		
		int httpCode = syncManager.getHttpStatusCode();
		// A TSyncInf is attached to the final event only when the HTTP status is positive.
		TSyncInf infos = httpCode > 0 ? new TSyncInf(httpCode) : null;

		if(syncManager.hasSuspendedSync()){
			syncManager = null;
			
			if (eventListener != null) {
				eventListener.onSyncEvent(7, lastError, infos);
        	}
		}
		else {
			syncManager = null;

			if (eventListener != null) {
				eventListener.onSyncEvent(8, lastError, infos);
        	}
		}
		
		return lastError;
	}
	
	@Override
	public void run() {
		
		runSyncLoop();
	}
}
