package com.vallevel.api.sync.launcher;

import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.util.Iterator;
import java.util.List;

public class SyncHistoryList {

    private static final String TAG="SyncHistoryList - ";
//////////////
// variables
//////////////

	private final List<SyncHistory> _historyList;

//////////////
// constructor
//////////////

	public SyncHistoryList(List<SyncHistory> historyList) {
        if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG+"SyncHistoryList");
		_historyList = historyList;
	}

//////////////
// public
//////////////

	public SyncHistory getLast() {
        if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG+"getLast");
		// Index 0 is the most recent sync because SyncHistoryTools loads rows sorted by date DESC.
		// A null or empty list gives null.
		return (_historyList!=null && _historyList.size()>0)?_historyList.get(0):null;
	}

	public Iterator<SyncHistory> getAll() {
        if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG+"getAll");
		// Returns null, not an empty iterator, when no list was given.
		return (_historyList!=null)?_historyList.iterator():null;
	}
	
	/**
	 * Check if last Synchronization is suspended.
	 * To resume, you can use <code>SyncLauncher#resumeLastSync()</code>
	 * @return true if last synchronization is itself suspended.
	 * It makes you possible for resuming it
	 * @see {@link SyncLauncher#resumeLastSync()}
	 
	 */
	public boolean isLastSyncSuspended() {
		if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG+"isLastSyncSuspended");
		// Only a cancelled run or one of the three communication failures counts as suspended.
		// With no history the answer is false.
		SyncHistory last=getLast();
		if(last!=null)
			return last.Status == SyncRetCode.CANCELLED ||
					last.Status == SyncRetCode.COMMUNICATION ||
					last.Status == SyncRetCode.COMMUNICATION_UNREACHABLE ||
					last.Status == SyncRetCode.HTTP_COMMUNICATION;
		return false;
	}
}
