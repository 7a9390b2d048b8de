/*
 * Loads every stored sync history, newest first, as DefaultSyncHistory records, and wraps the list
 * for callers. load must be called before getList, and each call replaces the previous list. Each
 * record runs its own queries for database and account details while it is being built.
 */
package com.vallevel.api.sync.launcher.impl;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.vallevel.api.sync.launcher.SyncHistory;
import com.vallevel.api.sync.launcher.SyncHistoryList;
import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.provider.Sync;
import com.vallevel.tools.account.ContactAccountParserConfig;

import java.util.ArrayList;

public class SyncHistoryTools {
	
    private static final boolean logEnabled=BAbstractSyncLauncherImpl.logEnabled;
	
	/**
	 * Stays null until load finds rows, and stays null again after an empty or failed load.
	 */
	private ArrayList<SyncHistory> histories;

	public final void load(Context context, ContactAccountParserConfig accountParserConfig) {
        if (logEnabled) Log.d(CoreConfig.logTag, "SyncHistoryTools - load");
		// Reset first, so a null cursor or an empty table leaves nothing from an earlier load.
		histories = null;
        // Ordered by date, descending, so index 0 is the newest sync, which is the entry
        // SyncHistoryList.getLast returns.
        final Cursor cursor = context.getContentResolver().query(
        		Sync.History.contentUri,
        		new String[] {
            		"_id",
            		"status",
            		"date",
            		"duration",
            		"size",
            		"auto"
        		},
        		null, null, "date DESC");
        if (cursor != null) {
        	try {
    			// An empty table leaves histories null, so getList returns null rather than an
    			// empty list.
    			if (cursor.getCount() > 0) {
    				histories =  new ArrayList<SyncHistory>(cursor.getCount());
	    			cursor.moveToFirst();
			        do {
			        	histories.add(new DefaultSyncHistory(
			        			context,
			        			accountParserConfig,
			        			cursor.getLong(0),
			        			SyncTools.getSyncRetCode(cursor.getInt(1)),
			        			cursor.getLong(2),
			        			cursor.getLong(3),
			        			cursor.getInt(4),
			        			cursor.getInt(5)));
			        } while(cursor.moveToNext());
    			}
    		}
    		catch (Exception e) {
    			// The list was assigned before the loop, so the records added before the failure
    			// are kept.
    			Log.e(CoreConfig.logTag, "SyncHistoryTools - load - an error occured: ", e);
    		}
    		finally {
    			cursor.close();
    		}
        }
        else
			Log.e(CoreConfig.logTag, "SyncHistoryTools - load - cursor is null");
	}
	
	public final SyncHistoryList getList() {
        if (logEnabled) Log.d(CoreConfig.logTag, "SyncHistoryTools - getList");
		// Each call returns a new wrapper around the same underlying list.
		return (histories == null) ? null : new SyncHistoryList(histories);
	}

}
