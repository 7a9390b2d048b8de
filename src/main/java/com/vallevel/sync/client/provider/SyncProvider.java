/*
 * A content provider component that stores the sync engine's bookkeeping in SQLite: history rows,
 * per-database history, per-account counts, sync ids, last operations and additional fields.
 * onCreate builds the tables, and onUpgrade migrates older databases one version step at a time.
 * query, insert, update, delete and getType route each URI through the shared UriMatcher codes;
 * code 15 is served from an in-memory TCurrentSyncInf guarded by syncLock rather than from a
 * table. The static helpers reach the provider through a ContentResolver: saveHistory writes a
 * history row and its children in one batch, loadHistory reads them back, trimHistory and
 * clearAllHistory delete them, and saveLastOperations records capped lists of successful and
 * failed operations.
 */
package com.vallevel.sync.client.provider;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.impl.BAbstractDatabaseComponent;
import com.vallevel.sync.client.engine.engineclient.TDataBaseParameters;
import com.vallevel.sync.client.engine.engineclient.TSyncResult;
import com.vallevel.tools.database.BatchModeCollector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SyncProvider extends BAbstractDatabaseComponent {

	/**
	 * Always false because of the trailing && false, so every log call guarded by it is skipped
	 * whatever CoreConfig.DEBUG holds; this includes the guarded calls in TSyncLastOperation.
	 */
	protected static boolean debugLogging = CoreConfig.DEBUG && false; 
	/**
	 * Maps each path under the provider authority to an integer code, and every public entry point
	 * branches on these codes. A URI that matches none of them gets -1 and lands in a branch that
	 * throws IllegalArgumentException.
	 */
	private static final UriMatcher uriMatcher;
	/**
	 * The only storage for code 15. It lives in memory rather than in SQLite, so it is lost when
	 * the process ends, and being static it is shared by every instance. Null means no info has
	 * been inserted, or it was deleted. It is read and written only inside synchronized(syncLock).
	 */
	private static SyncProvider$TCurrentSyncInf currentSyncInf = null;
	/**
	 * Monitor for every access to currentSyncInf, so an insert, update, delete or copy never sees
	 * dbId and syncMode from two different writes.
	 */
	private static Object syncLock = new Object();

	static {
	    // Codes come in pairs: the bare path addresses a whole table, and the path with #
	    // addresses one row by _id. Because # matches only digits, the item cases can append the
	    // last path segment straight into an _id= clause. Code 15 has no item form.
	    uriMatcher = new UriMatcher(-1);
	    uriMatcher.addURI(getProviderAuthorities(), "sync/history", 3);
	    uriMatcher.addURI(getProviderAuthorities(), "sync/history/#", 4);
	    uriMatcher.addURI(getProviderAuthorities(), "sync/databasehistory", 5);
	    uriMatcher.addURI(getProviderAuthorities(), "sync/databasehistory/#", 6);
	    uriMatcher.addURI(getProviderAuthorities(), "sync/syncinf", 7);
	    uriMatcher.addURI(getProviderAuthorities(), "sync/syncinf/#", 8);
	    uriMatcher.addURI(getProviderAuthorities(), "sync/syncids", 9);
	    uriMatcher.addURI(getProviderAuthorities(), "sync/syncids/#", 10);
	    uriMatcher.addURI(getProviderAuthorities(), "sync/synclastoperation", 16);
	    uriMatcher.addURI(getProviderAuthorities(), "sync/synclastoperation/#", 17);
	    uriMatcher.addURI(getProviderAuthorities(), "sync/currentsyncinf", 15);
	    uriMatcher.addURI(getProviderAuthorities(), "sync/additionalfield", 20);
	    uriMatcher.addURI(getProviderAuthorities(), "sync/additionalfield/#", 21);
	    uriMatcher.addURI(getProviderAuthorities(), "sync/syncaccounthistory", 22);
	    uriMatcher.addURI(getProviderAuthorities(), "sync/syncaccounthistory/#", 23);
	}
	
	public SyncProvider() {
	}
	
	/**
	 * Every statement uses CREATE TABLE IF NOT EXISTS, so onUpgrade can call this after dropping
	 * only some tables, and the tables it kept are left alone with their rows. The column lists
	 * here are the newest layout, which is why onUpgrade skips its ALTER steps after it has called
	 * this method.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	    db.execSQL("CREATE TABLE IF NOT EXISTS " + "history" + " (" + "_id" + " INTEGER PRIMARY KEY," + "dbId" + " INTEGER," + "status" + " INTEGER," + "date" + " INTEGER," + "duration" + " INTEGER," + 
	        "size" + " INTEGER," + "type" + " INTEGER," + "itemaction" + " INTEGER," + "itemname" + " TEXT," + "auto" + " INTEGER" + ");");
	    
	    // syncId holds the _id of the parent history row; loadHistory, saveHistory and trimHistory
	    // find and delete these rows by it. first defaults to 1 and numberItemsInSyncTotal to 0
	    // when an insert leaves them out.
	    db.execSQL("CREATE TABLE IF NOT EXISTS " + "databasehistory" + " (" + "_id" + " INTEGER PRIMARY KEY," + "syncId" + " INTEGER" + "," + "database" + " TEXT" + "," + "databaseId" 
	            +     " INTEGER" + "," + "syncMode" + " INTEGER" + "," + "status" + " INTEGER" + "," + "first" + " INTEGER default '1'" + "," + "clientAdded" + " INTEGER" + "," + "clientUpdated" + " INTEGER" + "," + "clientDeleted" + " INTEGER" + "," + "serverAdded" + " INTEGER" + "," + "serverUpdated" + " INTEGER" + "," + "serverDeleted" + " INTEGER" + "," + "clientAddedTotal" + " INTEGER" + "," + "clientUpdatedTotal" + " INTEGER" + "," + "clientDeletedTotal" + " INTEGER" + "," + "serverAddedTotal" + " INTEGER" + "," + "serverUpdatedTotal" + " INTEGER" + "," + "serverDeletedTotal" + " INTEGER" + "," + "numberItemsInSyncTotal" + " INTEGER default '0'" + ");");
	    
	    db.execSQL("CREATE TABLE IF NOT EXISTS " + "syncinf" + " (" + "_id" + " INTEGER PRIMARY KEY," + "dbId" + " INTEGER" + "," + "lastStartSync" + " INTEGER" + "," + "lastEndSync" + " INTEGER" + ");");
	    
	    // status defaults to 0. status, extraLParam, extraSParam and syncDate are the columns that
	    // onUpgrade adds with ALTER for databases built before this layout.
	    db.execSQL("CREATE TABLE IF NOT EXISTS " + "syncids" + " (" + "_id" + " INTEGER PRIMARY KEY," + "dbId" + " INTEGER" + "," + "syncId" + " TEXT" + "," + "itemId" + " TEXT" + "," + "hashcode" + " INTEGER" + "," + "status"  + " INTEGER default '0'" + "," + "extraLParam"  + " INTEGER" + "," + "extraSParam"  + " TEXT" + "," + "syncDate" + " INTEGER" + ");");
	    
	    db.execSQL("CREATE TABLE IF NOT EXISTS " + "synclastoperation" + " (" + "_id" + " INTEGER PRIMARY KEY," + "dbId" + " INTEGER" + "," + "cmd" + " INTEGER" + "," + "info" 
	            + " TEXT" + "," + "localID" + " TEXT" + "," + "operatorType" + " INTEGER" + "," + "remoteID" + " TEXT" + "," + "retCmdCode" + " INTEGER" + "," + "storageDate" + " INTEGER" + "," + "syncDate" + " INTEGER" + ");");
	    
	    db.execSQL("CREATE TABLE IF NOT EXISTS " + "additionalfield" + " (" + "_id" + " INTEGER PRIMARY KEY," + "itemid" + " TEXT" + "," + "dbId" + 
	            " INTEGER" + "," + "version" + " INTEGER" + "," + "hashcode" + " TEXT" + ", " + "lastmodified" + " INTEGER" + ");");
	    
	    // Each row is tied to a databasehistory row through databaseHistoryId and to its history
	    // row through syncId, so the history trimming code can delete it by syncId alone.
	    db.execSQL("CREATE TABLE IF NOT EXISTS " + "syncaccounthistory" + " (" + "_id" + " INTEGER PRIMARY KEY," + "databaseHistoryId" + " INTEGER" + "," + "accountId" + " INTEGER" + "," + "numberItemsInSource" + " INTEGER default '0'" + ", syncId" + " INTEGER);");
	}
	
	/**
	 * Runs the migration as one chain of version checks in ascending order. Each step tests the
	 * running oldversion, changes the schema and advances the number, so a database at any older
	 * version passes through every later step. For example, starting from 14 it adds the two
	 * history columns, moves to 15 and creates synclastoperation, jumps from 16 to 20, and
	 * continues up to the last step at 40. Steps that add columns are skipped when rebuilt is set,
	 * because onCreate already made those columns.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
		if(debugLogging) Log.w(CoreConfig.logTag,
		"SYNC - SyncProvider - Upgrading database from version " + oldversion + " to " + newversion);
		// oldversion is stepped through every schema revision below; keep the starting one for logging
		int fromVersion = oldversion;
		// Set once onCreate has rebuilt the tables, which then already have every later column
		boolean rebuilt = false;
		// Version 1 jumps straight to 7, so it skips the destructive rebuild at 5 and only
		// receives the three syncids columns added at step 7.
		if(oldversion == 1)
			oldversion = 7;
		if(oldversion == 2)
			oldversion++;
		if(oldversion == 3)
			oldversion++;
		if(oldversion == 4)
			oldversion++;
		// Dropping and recreating the tables deletes all history and sync ids; onCreate already
		// has the version 7 and 10 syncids columns, so it jumps to 8 and marks the tables rebuilt,
		// skipping ALTERs that would fail on columns that already exist.
		if(oldversion == 5)
		{
			if(debugLogging) Log.w(CoreConfig.logTag,
				"SYNC - SyncProvider - Upgrading database from version " + fromVersion + " to " + 6 + " which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS history");
			db.execSQL("DROP TABLE IF EXISTS databasehistory");
			db.execSQL("DROP TABLE IF EXISTS syncinf");
			db.execSQL("DROP TABLE IF EXISTS syncids");
			// Recreates history, databasehistory, syncinf and syncids empty. Tables not dropped
			// above stay as they were, because onCreate only creates tables that are missing.
			onCreate(db);
			rebuilt = true;
			oldversion = 8;
		}
		if(oldversion == 6)
			oldversion++;
		if(oldversion == 7)
		{
			// Existing syncids rows get status 0 from the column default and null in the two extra
			// columns.
			db.execSQL("ALTER TABLE syncids ADD COLUMN status INTEGER default '0'");
			db.execSQL("ALTER TABLE syncids ADD COLUMN extraLParam INTEGER");
			db.execSQL("ALTER TABLE syncids ADD COLUMN extraSParam TEXT");
			oldversion++;
		}
		// By this point every version from 1 to 7 has been raised to at least 8, so only 8 is
		// still below 9 and simply moves on.
		if(oldversion < 9)
			oldversion++;
		if(oldversion == 9)
		{
			// Creates settingsserviceinfo, which step 12 later extends with data1; IF NOT EXISTS
			// leaves an existing table alone.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + "settingsserviceinfo" + " (" + "_id" + " INTEGER PRIMARY KEY," + "appstatus" + " TEXT" + "," + "appstatuswifi" + " TEXT" + ");");
			oldversion++;
		}
		if(oldversion == 10)
		{
			// Skipped after a rebuild because onCreate's syncids already has syncDate. SQLite
			// rejects ALTER TABLE ADD COLUMN for a column that exists, which would abort the
			// upgrade with an exception.
			if(!rebuilt)
				db.execSQL("ALTER TABLE syncids ADD COLUMN syncDate INTEGER");
			oldversion++;
		}
		if(oldversion == 11)
			oldversion++;
		if(oldversion == 12)
		{
			db.execSQL("ALTER TABLE settingsserviceinfo ADD COLUMN data1 TEXT");
			oldversion++;
		}
		if(oldversion == 13)
			oldversion++;
		if(oldversion == 14)
		{
			// The same guard applies to itemaction and itemname, which onCreate's history table
			// already includes.
			if(!rebuilt)
			{
				db.execSQL("ALTER TABLE history ADD COLUMN itemaction INTEGER");
				db.execSQL("ALTER TABLE history ADD COLUMN itemname TEXT");
			}
			oldversion++;
		}
		if(oldversion == 15)
		{
			// IF NOT EXISTS keeps the table and its rows when onCreate already created it during
			// the rebuild at step 5.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + "synclastoperation" + " (" + "_id" + " INTEGER PRIMARY KEY," + "dbId" + " INTEGER,"  
			+ "cmd" + " INTEGER," + "info" + " TEXT," + "localID" + " TEXT," + "operatorType" + 
			" INTEGER," + "remoteID" + " TEXT," + "retCmdCode" + " INTEGER," + "storageDate" + " INTEGER," + "syncDate" + " INTEGER" + ");");
			oldversion++;
		}
		
		// There are no schema steps for 17 to 19, so 16 jumps straight to 20, and steps 20 to 24
		// only advance the number.
		if(oldversion == 16)
		{
		    oldversion = 20;
		}
		
		if(oldversion == 20)
		{
		    oldversion++;
		}
		
        if(oldversion == 21)
        {
            oldversion++;
        }
        
        if(oldversion == 22)
        {
            oldversion++;
        }
        
        if(oldversion == 23)
        {
            oldversion++;
        }
        if(oldversion == 24)
        {
            oldversion++;
        }
        
		if(oldversion == 25)
		{
		    // Drops contactphoto if present and creates additionalfield with the same layout as
		    // onCreate; an additionalfield table that already exists is kept.
		    db.execSQL("DROP TABLE IF EXISTS contactphoto");
		    db.execSQL("CREATE TABLE IF NOT EXISTS " + "additionalfield" + " (" + "_id" + " INTEGER PRIMARY KEY," + "itemid" + " TEXT" + "," + "dbId" + 
		            " INTEGER" + "," + "version" + " INTEGER" + "," + "hashcode" + " TEXT" + ", " + "lastmodified" + " INTEGER" + ");");
		    oldversion++;
		}
		
		if(oldversion == 26)
		{
		    oldversion++;
		}

		if(oldversion == 27)
		{
		    oldversion++;
		}
        
		if(oldversion == 28)
		{
		    oldversion++;
		}
		
		if(oldversion == 29)
		{
		    // Drops contactrevision, a table that neither onCreate nor any other step here
		    // creates.
		    db.execSQL("DROP TABLE IF EXISTS contactrevision");
		    oldversion++;
		}
		
        if(oldversion == 30)
        {
            // Every upgrade from a version below 31 reaches this step, because all earlier steps
            // only move forward and end at 30. Any such upgrade therefore empties history,
            // databasehistory, syncinf and syncids. Setting rebuilt makes steps 38 and 40 skip
            // their ALTERs: onCreate has just rebuilt databasehistory with numberItemsInSyncTotal,
            // and it creates syncaccounthistory with syncId when that table is missing.
            db.execSQL("DROP TABLE IF EXISTS history");
            db.execSQL("DROP TABLE IF EXISTS databasehistory");
            db.execSQL("DROP TABLE IF EXISTS syncinf");
            db.execSQL("DROP TABLE IF EXISTS syncids");
            onCreate(db);
            rebuilt = true;
            oldversion++;
        }
        
        if(oldversion == 31)
        {
            oldversion++;
        }
        
        if(oldversion == 32)
        {
            oldversion++;
        }
        if(oldversion == 33)
        {
            oldversion++;
        }
        if(oldversion == 34)
        {
            oldversion++;
        }
        if(oldversion == 35)
        {
            // Steps 35 to 37 drop syncaccount, account and storage if they exist; nothing in this
            // provider creates them again.
            db.execSQL("DROP TABLE IF EXISTS syncaccount");
            oldversion++;
        }
        if(oldversion == 36)
        {
            db.execSQL("DROP TABLE IF EXISTS account");
            oldversion++;
        }
        if(oldversion == 37)
        {
            db.execSQL("DROP TABLE IF EXISTS storage");
            oldversion++;
        }
        if(oldversion == 38)
        {
            // Skipped after a rebuild, when databasehistory already has the column; otherwise
            // existing rows get 0 from the default.
            if(!rebuilt)
                db.execSQL("ALTER TABLE databasehistory ADD COLUMN numberItemsInSyncTotal INTEGER default '0'");
            oldversion++;
        }
        
        if(oldversion == 39)
        {
            // Creates syncaccounthistory without syncId, which step 40 then adds. After a rebuild
            // the table already exists, so this does nothing and step 40 is skipped as well.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + "syncaccounthistory" + " (" + "_id" + " INTEGER PRIMARY KEY," 
                    + "databaseHistoryId" + " INTEGER" + "," + "accountId" + 
                    " INTEGER" + "," + "numberItemsInSource" + " INTEGER default '0'" + ");");
            oldversion++;
        }
        
        if(oldversion == 40)
        {
            // The step for 40 brings the schema to 41, the number getProviderVersion returns.
            // oldversion is not advanced here, so a later schema change needs both a new step
            // after this one and a higher version number.
            if(!rebuilt)
                db.execSQL("ALTER TABLE syncaccounthistory ADD COLUMN syncId INTEGER");
        }
    }
	
	@Override
	public String getProviderId() {
		return "sync";
	}


    /**
     * Schema version of the tables built here. onUpgrade's final step moves a database from 40 to
     * this value, so raising it needs a matching step there.
     */
    @Override
    public int getProviderVersion() {
        return 41;
    }

    /**
     * Maps the URI code to a table, adds an _id= restriction for item URIs, and runs the caller's
     * projection, selection, arguments and sort order against the readable database. Code 15
     * returns before any database work, and an unknown URI throws IllegalArgumentException. For
     * example, history/5 queries the history table with _id=5 joined by AND to the caller's
     * selection.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri))
        {
        case 3:
            queryBuilder.setTables("history");
            break;

        case 4:
            queryBuilder.setTables("history");
            queryBuilder.appendWhere((new StringBuilder()).append("_id=").append(uri.getLastPathSegment()).toString());
            break;
        
        case 5:
            queryBuilder.setTables("databasehistory");
            break;

        case 6:
            queryBuilder.setTables("databasehistory");
            queryBuilder.appendWhere((new StringBuilder()).append("_id=").append(uri.getLastPathSegment()).toString());
            break;
        
        case 7:
            queryBuilder.setTables("syncinf");
            break;

        case 8:
            queryBuilder.setTables("syncinf");
            queryBuilder.appendWhere((new StringBuilder()).append("_id=").append(uri.getLastPathSegment()).toString());
            break;

        case 9:
            queryBuilder.setTables("syncids");
            break;

        case 10:
            queryBuilder.setTables("syncids");
            queryBuilder.appendWhere((new StringBuilder()).append("_id=").append(uri.getLastPathSegment()).toString());
            break;

        case 16:
        	queryBuilder.setTables("synclastoperation");
        	break;

        case 17:
        	queryBuilder.setTables("synclastoperation");
        	queryBuilder.appendWhere((new StringBuilder()).append("_id=").append(uri.getLastPathSegment()).toString());
            break;

        case 20:
            queryBuilder.setTables("additionalfield");
            break;
                    
        case 21:
            queryBuilder.setTables("additionalfield");
            queryBuilder.appendWhere((new StringBuilder()).append("_id=").append(uri.getLastPathSegment()).toString());
            break;
            
        case 22:
            queryBuilder.setTables("syncaccounthistory");
            break;
                    
        case 23:
            queryBuilder.setTables("syncaccounthistory");
            queryBuilder.appendWhere((new StringBuilder()).append("_id=").append(uri.getLastPathSegment()).toString());
            break;
                

        case 15:
            // The current sync info lives in memory only; hand out a copy
            synchronized(syncLock) {
                // The cursor gets a copy, or null when no info is set. A caller holding the cursor
                // therefore sees a snapshot: a later insert replaces the shared object and a later
                // update changes only the shared one, never this copy.
                if (currentSyncInf == null)
                    return new CurrentSyncInfCursor(null);
                else
                    return new CurrentSyncInfCursor(currentSyncInf.copy());
            }
        

        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Unknown URL ").append(uri).toString());
        }
        
        // A null or empty sortOrder becomes an empty string, which adds no ORDER BY clause, so
        // rows come back in whatever order SQLite produces.
        String sort = !TextUtils.isEmpty(sortOrder) ? sortOrder : "";
        
        SQLiteDatabase db = _openHelper.getReadableDatabase();
        Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sort);
        return c;
    }

    /**
     * Returns a fixed MIME type string for each matched code; an unknown URI throws
     * IllegalArgumentException, as in query.
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri))
        {
        case 3:
            return "vnd.voxmobili.cursor.dir/vnd.voxsync.history";

        case 4:
            return "vnd.voxmobili.cursor.item/vnd.voxsync.history";
        
        case 5:
            return "vnd.voxmobili.cursor.dir/vnd.voxsync.databasehistory";

        case 6:
            return "vnd.voxmobili.cursor.item/vnd.voxsync.databasehistory";

        case 7:
            return "vnd.voxmobili.cursor.dir/vnd.voxsync.syncinf";

        case 8:
            return "vnd.voxmobili.cursor.item/vnd.voxsync.syncinf";

        case 9:
            return "vnd.voxmobili.cursor.dir/vnd.voxsync.syncids";

        case 10:
            return "vnd.voxmobili.cursor.item/vnd.voxsync.syncids";

        case 16:
            return "vnd.voxmobili.cursor.dir/vnd.voxsync.synclastoperation";

        case 17:
            return "vnd.voxmobili.cursor.dir/vnd.voxsync.synclastoperation";

        case 15:
            return "vnd.voxmobili.cursor.item/vnd.voxsync.currentsyncinf";

        case 20:
            return "vnd.voxmobili.cursor.dir/vnd.voxsync.additionalfield";
                    
        case 21:
            return "vnd.voxmobili.cursor.item/vnd.voxsync.additionalfield";
            
        case 22:
            return "vnd.voxmobili.cursor.dir/vnd.voxsync.syncaccounthistory";
                    
        case 23:
            return "vnd.voxmobili.cursor.item/vnd.voxsync.syncaccounthistory";
            
        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Unknown URL ").append(uri).toString());
        }
    }

    /**
     * Accepts only whole-table URIs plus code 15, and returns the matching Sync content URI with
     * the new row id appended. An item URI such as history/5 falls through to the final else and
     * throws IllegalArgumentException. A null initialValues is treated as an empty set of values.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
        if (initialValues != null)
            values = new ContentValues(initialValues);
        else
            values = new ContentValues();
        long rowId = 0L;
        Uri contentUri = null;
        if (uriMatcher.match(uri) == 3)
        {
            SQLiteDatabase db = _openHelper.getWritableDatabase();
            rowId = db.insert("history", "history", values);
            contentUri = Sync.History.contentUri;
        } else
        if (uriMatcher.match(uri) == 5)
        {
            SQLiteDatabase db = _openHelper.getWritableDatabase();
            rowId = db.insert("databasehistory", "databasehistory", values);
            contentUri = Sync.DatabaseHistory.contentUri;
        } else
        if (uriMatcher.match(uri) == 7)
        {
            SQLiteDatabase db = _openHelper.getWritableDatabase();
            rowId = db.insert("syncinf", "syncinf", values);
            contentUri = Sync.LastSyncInf.contentUri;
        } else
        if (uriMatcher.match(uri) == 9)
        {
            SQLiteDatabase db = _openHelper.getWritableDatabase();
            rowId = db.insert("syncids", "syncids", values);
            contentUri = Sync.Ids.contentUri;
        } else
        if (uriMatcher.match(uri) == 16)
        {
        	SQLiteDatabase db = _openHelper.getWritableDatabase();
            rowId = db.insert("synclastoperation", "synclastoperation", values);
            contentUri = Sync.SyncLastOperation.contentUri;
         } else
         if(uriMatcher.match(uri) == 15)
         {
             // Code 15 replaces the whole in-memory object instead of writing a row. values must
             // carry integer dbId and syncMode: a missing key makes getAsInteger return null, and
             // intValue then throws NullPointerException.
             synchronized(syncLock) {
                 currentSyncInf = new SyncProvider$TCurrentSyncInf(this);
                 currentSyncInf.dbId = values.getAsInteger("dbId").intValue();
                 currentSyncInf.syncMode = values.getAsInteger("syncMode").intValue();
             }
             // No row is written, so rowId is set to 1 to pass the check below, and the returned
             // URI ends in /1.
             rowId = 1L;
             contentUri = Sync.CurrentSyncInf.contentUri;
         }
         else if (uriMatcher.match(uri) == 20) {
             SQLiteDatabase db = _openHelper.getWritableDatabase();
             rowId = db.insert("additionalfield", "additionalfield", values);
             contentUri = Sync.AdditionalField.contentUri;
         }
         else if (uriMatcher.match(uri) == 22) {
             SQLiteDatabase db = _openHelper.getWritableDatabase();
             rowId = db.insert("syncaccounthistory", "syncaccounthistory", values);
             contentUri = Sync.SyncAccountHistory.contentUri;
         }
        else
        	throw new IllegalArgumentException((new StringBuilder()).append("Unknown URL ").append(uri).toString());
        // SQLiteDatabase.insert returns -1 on failure, so any failed table insert ends here as an
        // SQLException instead of returning a URI.
        if (rowId <= 0L) {
        	throw new SQLException((new StringBuilder()).append("Failed to insert row into ").append(uri).toString());
        }
        // For example, a history insert with row id 42 returns Sync.History.contentUri followed by
        // /42; TSyncLastOperation.save reads that last segment back as its id.
        Uri result = Uri.withAppendedPath(contentUri, Long.toString(rowId));
        return result;
    }

    /**
     * Whole-table codes pass the caller's selection straight through, so a null selection deletes
     * every row. Item codes restrict the delete to the _id from the URI and join the caller's
     * selection in parentheses; for example, history/5 with status=? becomes _id=5 AND (status=?).
     * Returns the number of rows removed, and the writable database is opened even for code 15,
     * which only touches memory.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri))
        {
        case 3:
            count = db.delete("history", selection, selectionArgs);
            break;

        case 4:
            String historyId = uri.getLastPathSegment();
            count = db.delete("history", (new StringBuilder()).append("_id=").append(historyId).append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "").toString(), selectionArgs);
            break;
        
        case 5:
            count = db.delete("databasehistory", selection, selectionArgs);
            break;

        case 6:
            String databasehistoryId = uri.getLastPathSegment();
            count = db.delete("databasehistory", (new StringBuilder()).append("_id=").append(databasehistoryId).append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "").toString(), selectionArgs);
            break;

        case 7:
            count = db.delete("syncinf", selection, selectionArgs);
            break;

        case 8:
            String syncinfId = uri.getLastPathSegment();
            count = db.delete("syncinf", (new StringBuilder()).append("_id=").append(syncinfId).append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "").toString(), selectionArgs);
            break;

        case 9:
            count = db.delete("syncids", selection, selectionArgs);
            break;

        case 10:
            String syncidsId = uri.getLastPathSegment();
            count = db.delete("syncids", (new StringBuilder()).append("_id=").append(syncidsId).append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "").toString(), selectionArgs);
            break;
      
        case 16:
            count = db.delete("synclastoperation", selection, selectionArgs);
            break;

        case 17:
            String synclastoperationId = uri.getLastPathSegment();
            count = db.delete("synclastoperation", (new StringBuilder()).append("_id=").append(synclastoperationId).append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "").toString(), selectionArgs);
            break;

        // Code 15 ignores the selection: it clears the in-memory info and reports 1 if there was
        // any, otherwise 0.
        case 15:
            synchronized(syncLock) {
                count = 0;
                if (currentSyncInf != null) {
                    currentSyncInf = null;
                    count = 1;
                }
            }
            break;

        case 20:
            count = db.delete("additionalfield", selection, selectionArgs);
            break;
            
        case 21:
            String additionalfieldId = uri.getLastPathSegment();
            count = db.delete("additionalfield", (new StringBuilder()).append("_id=").append(additionalfieldId).append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "").toString(), selectionArgs);
            break;

        case 22:
            count = db.delete("syncaccounthistory", selection, selectionArgs);
            break;
            
        case 23:
            String syncaccounthistoryId = uri.getLastPathSegment();
            count = db.delete("syncaccounthistory", (new StringBuilder()).append("_id=").append(syncaccounthistoryId).append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "").toString(), selectionArgs);
            break;
        
        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Unknown URL ").append(uri).toString());
        }
        return count;
    }

    /**
     * Uses the same routing as delete. Whole-table codes use the caller's selection as given,
     * while item codes put _id= from the URI first and join the caller's selection in parentheses.
     * Returns the number of rows changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri))
        {
        case 3:
            count = db.update("history", values, selection,selectionArgs);
            break;

        case 4:
            String historyId = uri.getLastPathSegment();
            count = db.update("history", values, (new StringBuilder()).append("_id=").append(historyId).append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "").toString(), selectionArgs);
            break;
            

        case 5:
            count = db.update("databasehistory", values, selection, selectionArgs);
            break;
            
        case 6:
            String databasehistoryId = uri.getLastPathSegment();
            count = db.update("databasehistory", values, (new StringBuilder()).append("_id=").append(databasehistoryId).append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "").toString(), selectionArgs);
            break;
            
        case 7:
            count = db.update("syncinf", values, selection, selectionArgs);
            break;

        case 8:
            String syncinfId = uri.getLastPathSegment();
            count = db.update("syncinf", values, (new StringBuilder()).append("_id=").append(syncinfId).append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "").toString(), selectionArgs);
            break;
      
        case 9:
            count = db.update("syncids", values, selection, selectionArgs);
            break;
            
        case 10:
            String syncidsId = uri.getLastPathSegment();
            count = db.update("syncids", values, (new StringBuilder()).append("_id=").append(syncidsId).append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "").toString(), selectionArgs);
            break;
            
        case 16:
            count = db.update("synclastoperation", values, selection, selectionArgs);
            break;

        case 17:
            String synclastoperationId = uri.getLastPathSegment();
            count = db.update("synclastoperation", values, (new StringBuilder()).append("_id=").append(synclastoperationId).append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "").toString(), selectionArgs);
            break;

        // Code 15 only changes info that already exists and returns 0 when none is set, so an
        // update never creates it. When info is set, values needs integer dbId and syncMode, or
        // intValue throws NullPointerException.
        case 15:
            synchronized(syncLock) {
                count = 0;
                if (currentSyncInf != null) {
                    currentSyncInf.dbId = values.getAsInteger("dbId").intValue();
                    currentSyncInf.syncMode = values.getAsInteger("syncMode").intValue();
                    count = 1;
                }
            }
            break;

        case 20:
            count = db.update("additionalfield", values, selection, selectionArgs);
            break;
                    
        case 21:
            String additionalfieldId = uri.getLastPathSegment();
            count = db.update("additionalfield", values, (new StringBuilder()).append("_id=").append(additionalfieldId).append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "").toString(), selectionArgs);
            break;

        case 22:
            count = db.update("syncaccounthistory", values, selection, selectionArgs);
            break;
                    
        case 23:
            String syncaccounthistoryId = uri.getLastPathSegment();
            count = db.update("syncaccounthistory", values, (new StringBuilder()).append("_id=").append(syncaccounthistoryId).append(!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "").toString(), selectionArgs);
            break;
            
        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Unknown URL ").append(uri).toString());
        }
        return count;
    }

    /**
     * Passes -1 so that loadHistory adds no _id filter. With its _id DESC order it then returns
     * the row with the highest _id, or null when history is empty.
     */
    public static SyncProvider$TVoxSyncHistory loadLatestHistory(Context context)
    {
        return loadHistory(context, -1L);
    }

    /**
     * Reads one history row and its databasehistory children through the content resolver; an id
     * of 0 or less means the row with the highest _id. Returns null when no row matches or the
     * resolver gives no cursor, and leaves databaseHistories null when the row has no children.
     * Both cursors are closed on every path that does not throw.
     */
    public static SyncProvider$TVoxSyncHistory loadHistory(Context context, long id)
    {
        String selection = null;
        if(id > 0L) 
            selection = (new StringBuilder()).append("_id=").append(id).toString();
        SyncProvider$TVoxSyncHistory res = null;
        Cursor historyCursor = context.getContentResolver().query(Sync.History.contentUri, null, selection, null, "_id DESC");
        if(historyCursor != null && historyCursor.moveToFirst())
        {
            res = new SyncProvider$TVoxSyncHistory();
            res.id = historyCursor.getLong(historyCursor.getColumnIndexOrThrow("_id"));
            res.date = historyCursor.getLong(historyCursor.getColumnIndexOrThrow("date"));
            res.duration = historyCursor.getLong(historyCursor.getColumnIndexOrThrow("duration"));
            res.type = historyCursor.getInt(historyCursor.getColumnIndexOrThrow("type"));
            res.itemAction = historyCursor.getInt(historyCursor.getColumnIndexOrThrow("itemaction"));
            res.itemName = historyCursor.getString(historyCursor.getColumnIndexOrThrow("itemname"));
            // saveHistory stores auto as 1 or 0, and any non-zero value reads back as true.
            if(historyCursor.getInt(historyCursor.getColumnIndexOrThrow("auto")) != 0)
                res.auto = true;
            else
                res.auto = false;
            res.status = historyCursor.getInt(historyCursor.getColumnIndexOrThrow("status"));
            res.size = historyCursor.getInt(historyCursor.getColumnIndexOrThrow("size"));
            // Closed before the second query, since every history value needed has already been
            // copied into res.
            historyCursor.close();
            // Children are found by syncId, the parent history _id that saveHistory wrote into
            // them through a batch back-reference.
            Cursor databaseCursor = context.getContentResolver().query(Sync.DatabaseHistory.contentUri, null, "syncId=?", new String[] {
                Long.toString(res.id)
            }, null);
            if(databaseCursor != null && databaseCursor.moveToFirst()) {
                res.databaseHistories = new ArrayList<TDataBaseParameters>(databaseCursor.getCount());
                do
                {
                    TDataBaseParameters params = new TDataBaseParameters();
                    // The column-to-field mapping is the reverse of insertDatabaseHistories:
                    // databaseId goes to totalCount, syncMode to changedCount and status to
                    // currentIndex. Change both methods together, or stored values come back in
                    // the wrong fields.
                    params.totalCount = databaseCursor.getInt(databaseCursor.getColumnIndexOrThrow("databaseId"));
                    params.changedCount = databaseCursor.getInt(databaseCursor.getColumnIndexOrThrow("syncMode"));
                    params.currentIndex = databaseCursor.getInt(databaseCursor.getColumnIndexOrThrow("status"));
                    params.first = databaseCursor.getInt(databaseCursor.getColumnIndexOrThrow("first"));
                    params.numberItemsInSyncTotal = databaseCursor.getInt(databaseCursor.getColumnIndexOrThrow("numberItemsInSyncTotal"));
                    // rows: server, server total, client, client total; columns: added, deleted, updated
                    params.positionMatrix = new int[4][3];
                    params.positionMatrix[0][0] = databaseCursor.getInt(databaseCursor.getColumnIndexOrThrow("serverAdded"));
                    params.positionMatrix[0][1] = databaseCursor.getInt(databaseCursor.getColumnIndexOrThrow("serverDeleted"));
                    params.positionMatrix[0][2] = databaseCursor.getInt(databaseCursor.getColumnIndexOrThrow("serverUpdated"));
                    params.positionMatrix[1][0] = databaseCursor.getInt(databaseCursor.getColumnIndexOrThrow("serverAddedTotal"));
                    params.positionMatrix[1][1] = databaseCursor.getInt(databaseCursor.getColumnIndexOrThrow("serverDeletedTotal"));
                    params.positionMatrix[1][2] = databaseCursor.getInt(databaseCursor.getColumnIndexOrThrow("serverUpdatedTotal"));
                    params.positionMatrix[2][0] = databaseCursor.getInt(databaseCursor.getColumnIndexOrThrow("clientAdded"));
                    params.positionMatrix[2][1] = databaseCursor.getInt(databaseCursor.getColumnIndexOrThrow("clientDeleted"));
                    params.positionMatrix[2][2] = databaseCursor.getInt(databaseCursor.getColumnIndexOrThrow("clientUpdated"));
                    params.positionMatrix[3][0] = databaseCursor.getInt(databaseCursor.getColumnIndexOrThrow("clientAddedTotal"));
                    params.positionMatrix[3][1] = databaseCursor.getInt(databaseCursor.getColumnIndexOrThrow("clientDeletedTotal"));
                    params.positionMatrix[3][2] = databaseCursor.getInt(databaseCursor.getColumnIndexOrThrow("clientUpdatedTotal"));
                    res.databaseHistories.add(params);
                } while(databaseCursor.moveToNext());
                databaseCursor.close();
            } else
            if(databaseCursor != null)
                databaseCursor.close();
        } else
        if(historyCursor != null)
            historyCursor.close();
        return res;
    }

    /**
     * Adds one databasehistory insert to the collector for each entry of historyParams, each
     * followed by its per-account inserts; a null or empty list adds nothing. lastInsertedSyncId
     * is a position in the batch, not a row id: the history row's _id is filled in when the batch
     * runs.
     */
    private static void insertDatabaseHistories(Context context, BatchModeCollector collector, int lastInsertedSyncId, ArrayList<TDataBaseParameters> historyParams) {
        if(historyParams != null && historyParams.size() != 0) {
            ContentValues cv = new ContentValues(17);
            for (Iterator<TDataBaseParameters> iterator = historyParams.iterator(); iterator.hasNext();) {
                TDataBaseParameters param = iterator.next();
                cv.clear();
                cv.put("databaseId", Integer.valueOf(param.totalCount));
                // The database column is always written as an empty string, and loadHistory does
                // not read it back.
                cv.put("database", "");
                cv.put("syncMode", Integer.valueOf(param.changedCount));
                cv.put("status", Integer.valueOf(param.currentIndex));
                cv.put("first", Integer.valueOf(param.first));
                cv.put("numberItemsInSyncTotal", Integer.valueOf(param.numberItemsInSyncTotal));
                // Reads the same cells that loadHistory fills: [r][0] is added, [r][1] deleted and
                // [r][2] updated. Rows 0 and 1 hold the server counts and totals, and rows 2 and 3
                // the client counts and totals. A positionMatrix smaller than 4 by 3 throws
                // ArrayIndexOutOfBoundsException.
                int serverAdded = param.positionMatrix[0][0];
                int serverUpdated = param.positionMatrix[0][2];
                int serverDeleted = param.positionMatrix[0][1];
                int serverAddedTotal = param.positionMatrix[1][0];
                int serverUpdatedTotal = param.positionMatrix[1][2];
                int serverDeletedTotal = param.positionMatrix[1][1];
                int clientAdded = param.positionMatrix[2][0];
                int clientUpdated = param.positionMatrix[2][2];
                int clientDeleted = param.positionMatrix[2][1];
                int clientAddedTotal = param.positionMatrix[3][0];
                int clientUpdatedTotal = param.positionMatrix[3][2];
                int clientDeletedTotal = param.positionMatrix[3][1];
                cv.put("serverAdded", Integer.valueOf(serverAdded));
                cv.put("serverUpdated", Integer.valueOf(serverUpdated));
                cv.put("serverDeleted", Integer.valueOf(serverDeleted));
                cv.put("serverAddedTotal", Integer.valueOf(serverAddedTotal));
                cv.put("serverUpdatedTotal", Integer.valueOf(serverUpdatedTotal));
                cv.put("serverDeletedTotal", Integer.valueOf(serverDeletedTotal));
                cv.put("clientAdded", Integer.valueOf(clientAdded));
                cv.put("clientUpdated", Integer.valueOf(clientUpdated));
                cv.put("clientDeleted", Integer.valueOf(clientDeleted));
                cv.put("clientAddedTotal", Integer.valueOf(clientAddedTotal));
                cv.put("clientUpdatedTotal", Integer.valueOf(clientUpdatedTotal));
                cv.put("clientDeletedTotal", Integer.valueOf(clientDeletedTotal));
                // syncId is taken from the result of the history insert in the same batch
                collector.addInsert(
                        ContentProviderOperation.newInsert(Sync.DatabaseHistory.contentUri)
                        .withValueBackReference("syncId", lastInsertedSyncId)
                        .withValues(cv)
                        .build()
                );
                
                // Account rows are added only when the entry carries accountItemCounts.
                if(param.accountItemCounts != null) {
                    // Taken right after the databasehistory insert is added and before any account
                    // insert, as one below the collector's next operation position.
                    // insertAccountHistories uses it as the back-reference for databaseHistoryId.
                    int databaseHistoryId = collector.getNextOperationPosition() - 1;
                    insertAccountHistories(collector, lastInsertedSyncId, databaseHistoryId, param.accountItemCounts);
                }
            }
        }

    }

    /**
     * Adds one syncaccounthistory insert per map entry, in the LinkedHashMap's insertion order,
     * with accountId and numberItemsInSource taken from the entry. Both parent ids are resolved by
     * back-reference when the batch runs, and a null map adds nothing.
     */
    private static void insertAccountHistories(BatchModeCollector collector, int lastInsertedSyncId, 
            int databaseHistoryId, LinkedHashMap<Long, Integer> accountHistories) {
        ContentValues cv = new ContentValues(2);
        
        if(accountHistories == null)
            return;
        
        for(Map.Entry<Long, Integer> entry : accountHistories.entrySet()) {
            
            // Cleared at the top of each pass so no value from the previous entry carries over
            // into the next insert.
            cv.clear();
            if(entry == null)
                continue;
                
            Long accountId = entry.getKey();
            Integer nbItem = entry.getValue();
            cv.put("accountId", accountId);
            cv.put("numberItemsInSource", nbItem);
            
            collector.addInsert(
                    ContentProviderOperation
                    .newInsert(Sync.SyncAccountHistory.contentUri)
                    .withValueBackReference("databaseHistoryId", databaseHistoryId)
                    .withValueBackReference("syncId", lastInsertedSyncId)
                    .withValues(cv)
                    .build()
            );
        }
    }
    
    /**
     * Records one finished sync as a history row plus its databasehistory and syncaccounthistory
     * children, all added to one collector set and committed together. Nothing is written unless
     * internalSync is true, and status 8228 is never recorded. Before adding, it removes at most
     * one old entry: when the table already holds maxHistory or more rows, the row with the lowest
     * _id and its children are deleted. For example, with maxHistory 10 and 10 rows the oldest
     * goes and the new row makes 10 again, but with 12 rows only one goes, leaving 12 after the
     * insert.
     */
    public static void saveHistory(Context context, long id, long date, long duration, int type, boolean auto, 
            int status, int numberSyncItems, ArrayList<TDataBaseParameters> historyParams, 
            boolean internalSync, int itemaction, String itemname, int maxHistory) 
    {
        if(debugLogging) {
            Log.d(CoreConfig.logTag, (new StringBuilder("SYNC - SyncProvider - saveHistory status ")).append(status).toString());
        }
        
        if(!internalSync) {
            return;
        }
        
        if(status == 8228) {
            return;
        }
        
        // Ascending _id order puts the oldest row first, and only column 0, the _id, is read.
        Cursor cursor = context.getContentResolver().query(Sync.History.contentUri, new String[] { "_id" }, null, 
                null, "_id ASC");
        if(cursor != null && cursor.moveToFirst() && cursor.getCount() >= maxHistory)
        {
            long elementId = cursor.getLong(0);
            cursor.close();
            // Deletes the parent row and then the children that point at it by syncId. These are
            // three separate resolver calls, outside the batch below.
            context.getContentResolver().delete(
                            ContentUris.withAppendedId(Sync.History.contentUri, elementId), 
                            null, null
            );
            context.getContentResolver().delete(
                            Sync.DatabaseHistory.contentUri, 
                            "syncId=?", 
                            new String[] { Long.toString(elementId) 
            });
            context.getContentResolver().delete(
                    Sync.SyncAccountHistory.contentUri, 
                    "syncId=?", 
                    new String[] { Long.toString(elementId) 
                });
        } else
        if(cursor != null)
            cursor.close();
        
        // The value returned by startSet is what insertDatabaseHistories uses as the
        // back-reference for syncId, and the history insert is the first operation added after it.
        BatchModeCollector collector = new BatchModeCollector(context, Sync.authority);
        int startSet = collector.startSet();
        ContentValues cv = new ContentValues(8);
        cv.put("date", Long.valueOf(date));
        cv.put("duration", Long.valueOf(duration));
        cv.put("type", Integer.valueOf(type));
        cv.put("status", Integer.valueOf(status));
        // numberSyncItems is stored in the size column.
        cv.put("size", Integer.valueOf(numberSyncItems));
        cv.put("itemaction", Integer.valueOf(itemaction));
        cv.put("itemname", itemname);
        if(auto)
            cv.put("auto", Long.valueOf(1L));
        else
            cv.put("auto", Long.valueOf(0L));
        collector.addInsert(ContentProviderOperation.newInsert(Sync.History.contentUri).withValues(cv).build());
        insertDatabaseHistories(context, collector, startSet, historyParams);
        // The set is closed before the commit, so the history row and every child insert go out in
        // the same commit.
        collector.endSet();
        collector.commit();
    }

    /**
     * Deletes every row of history, databasehistory, synclastoperation and syncaccounthistory,
     * using a null selection. syncids, syncinf and additionalfield are left untouched. trimHistory
     * calls this when the limit is 0.
     */
    public static void clearAllHistory(Context context)
    {
        if(debugLogging) {
            Log.d(CoreConfig.logTag, "SYNC - SyncProvider - cleanHistory");
        }
        context.getContentResolver().delete(Sync.History.contentUri, null, null);
        context.getContentResolver().delete(Sync.DatabaseHistory.contentUri, null, null);
        context.getContentResolver().delete(Sync.SyncLastOperation.contentUri, null, null);
        context.getContentResolver().delete(Sync.SyncAccountHistory.contentUri, null, null);
    }
    
    /**
     * Keeps the iMaxNumberSync history rows with the latest date and deletes the rest, together
     * with their databasehistory and syncaccounthistory rows, in one batch commit. A negative
     * limit is logged and ignored, 0 clears all history, and nothing happens when the count is
     * within the limit. Any exception is logged and swallowed, and the cursor is closed in
     * finally.
     */
    public static void trimHistory(Context context, int iMaxNumberSync) {
        
        if(debugLogging) {
            Log.d(CoreConfig.logTag, "SYNC - SyncProvider - cleanHistory, limit=" + iMaxNumberSync);
        }
        
        if(iMaxNumberSync < 0) {
            Log.e(CoreConfig.logTag, "SYNC - SyncProvider - cleanHistory: invalid history limit " + iMaxNumberSync);
            return;
        }
        
        if(iMaxNumberSync == 0) {
            clearAllHistory(context);
            return;
        }
        
        Cursor cursor = null;
        try {
            // Sorted by date, newest first; saveHistory, by contrast, picks the row to remove by
            // lowest _id.
            cursor = context.getContentResolver().query(Sync.History.contentUri, new String[] { "_id" }, null, 
                    null, "date DESC"); 
            if(cursor != null)
            {
                
                // Positions the cursor on the last row to keep, so the loop below visits only the
                // rows after it. For example, with 12 rows and a limit of 10, moveToPosition(9)
                // lands on the 10th newest, and moveToNext then reaches positions 10 and 11, so
                // two histories are deleted.
                if((cursor.getCount() > iMaxNumberSync) && cursor.moveToPosition(iMaxNumberSync - 1)) {
                    
                    if(debugLogging) {
                        Log.d(CoreConfig.logTag, "SYNC - SyncProvider - cleanHistory: # of history to delete="
                                + (cursor.getCount() - iMaxNumberSync));
                    }
                    
                    BatchModeCollector collector = new BatchModeCollector(context, Sync.authority);
                    
                    // Every trim that deletes anything also empties synclastoperation entirely,
                    // since this delete has no selection.
                    collector.addDelete(ContentProviderOperation.newDelete(Sync.SyncLastOperation.contentUri).build());
                    
                    while(cursor.moveToNext())
                    {
                        long id;
                        
                        id = cursor.getLong(0);
                        if(debugLogging) {
                            Log.v(CoreConfig.logTag, "SYNC - SyncProvider - cleanHistory: delete history ID " + id);
                        }
                        
                        // Each old history id gets three deletes: the row itself, then its
                        // databasehistory and syncaccounthistory rows matched by syncId.
                        collector.addDelete(ContentProviderOperation.newDelete(Sync.History.contentUri)
                                .withSelection("_id=?",new String[] { String.valueOf(id) })
                                .build());
                        
                        collector.addDelete(ContentProviderOperation.newDelete(Sync.DatabaseHistory.contentUri)
                                .withSelection("syncId=?",new String[] { String.valueOf(id) })
                                .build());
                        
                        collector.addDelete(ContentProviderOperation
                                .newDelete(Sync.SyncAccountHistory.contentUri)
                                .withSelection("syncId=?",new String[] { String.valueOf(id) })
                                .build());
                    }
                    
                    
                    // All the deletes run in one commit, and only when there was something to
                    // remove.
                    collector.commit();
                }
                
            } 
        } catch(Exception e) { Log.e(CoreConfig.logTag, "SYNC - SyncProvider - cleanHistory: exception", e); }
        finally
        {
            if(cursor != null)
                cursor.close();
        }
    }
    
    /**
     * Stores up to a_iSizeLimit successful results (status 200 to 299) and up to a_iSizeLimit
     * failed ones from a_SyncResult as synclastoperation rows for dbId, then trims each kind in
     * the table back to that limit. A null or empty map saves and trims nothing. A limit of 0 or
     * less stores nothing, because the quota check below breaks on the first pass, and both trims
     * then do nothing either.
     */
    public static void saveLastOperations(Context context, long dbId, long syncDate, 
            LinkedHashMap<String, TSyncResult> a_SyncResult, int a_iSizeLimit)
    {
        if(a_SyncResult != null)
        {
            if(SyncProvider.debugLogging)
                Log.d(CoreConfig.logTag, (new StringBuilder()).append("SYNC - SyncProvider - saveLastOperations with limit ").append(a_iSizeLimit).append("a_SyncResult size = ").append(a_SyncResult.size()).toString());
        } else
        if(SyncProvider.debugLogging)
            Log.d(CoreConfig.logTag, (new StringBuilder()).append("SYNC - SyncProvider - saveLastOperations with limit ").append(a_iSizeLimit).toString());
        SyncProvider$TSyncLastOperation lastoperation = null;
        ArrayList<SyncProvider$TSyncLastOperation> arraylastOperations = new ArrayList<SyncProvider$TSyncLastOperation>();
        int okCount = 0;
        int nokCount = 0;
        if(a_SyncResult != null && !a_SyncResult.isEmpty())
        {
            Object[] keyArray;
            // Keys are copied to an array so the map, which keeps insertion order, can be walked
            // backwards by index.
            keyArray = a_SyncResult.keySet().toArray();
            // newest results first, up to the limit for successful and for failed ones
            for(int index = keyArray.length - 1; index >= 0; index--)
            {
                // Stops early once both quotas are full. For example, with a limit of 2 and
                // results a ok, b failed, c ok, d ok in map order, the walk takes d and c as
                // successes and b as a failure, then skips a because the success quota is full.
                if(okCount >= a_iSizeLimit && nokCount >= a_iSizeLimit)
                    break;
                TSyncResult s = a_SyncResult.get(keyArray[index]);
                if(SyncProvider.debugLogging)
                    Log.d(CoreConfig.logTag, (new StringBuilder()).append("SYNC - SyncProvider - syncResult ").append(s.info).append(" ").append(s.itemId).append(" ").append(s.statusCode).append(" ").append(s.operatorType).toString());
                // Any status from 200 to 299 counts as a success and every other code as a
                // failure, using the same ranges as trimLastOperations.
                if(s.statusCode >= 200 && s.statusCode <= 299)
                {
                    if(okCount < a_iSizeLimit)
                    {
                        if(SyncProvider.debugLogging)
                            Log.d(CoreConfig.logTag, "SYNC - SyncProvider - syncResult added to OK");
                        lastoperation = createLastOperation(s, dbId, syncDate);
                        arraylastOperations.add(lastoperation);
                        okCount++;
                    }
                } else
                if(nokCount < a_iSizeLimit)
                {
                    if(SyncProvider.debugLogging)
                        Log.d(CoreConfig.logTag, "SYNC - SyncProvider - syncResult added to NOK");
                    lastoperation = createLastOperation(s, dbId, syncDate);
                    arraylastOperations.add(lastoperation);
                    nokCount++;
                }
            }

            // arraylastOperations is in newest-first order at this point.
            if(arraylastOperations.size() > 0)
                insertLastOperations(context, arraylastOperations);
            // The trims run even when nothing new was chosen. Each keeps the newest a_iSizeLimit
            // rows of its kind across all dbId values, since the trim selection does not filter by
            // dbId.
            trimLastOperations(context, a_iSizeLimit, true);
            trimLastOperations(context, a_iSizeLimit, false);
        } else
        if(SyncProvider.debugLogging)
            Log.d(CoreConfig.logTag, "SYNC - SyncProvider - saveLastOperations: Nothing to save");
    }

    /**
     * Takes info, itemId as the local id, operatorType and statusCode as the return code from the
     * result, plus dbId and the sync date. The constructor leaves id, cmd and storageDate at 0 and
     * remoteId null.
     */
    private static SyncProvider$TSyncLastOperation createLastOperation(TSyncResult a_SyncResult, long dbId, long a_SyncDate)
    {
        SyncProvider$TSyncLastOperation lastOperation = new SyncProvider$TSyncLastOperation(0L, dbId, 0L, a_SyncResult.info, a_SyncResult.itemId, 
        		a_SyncResult.operatorType, null, a_SyncResult.statusCode, 0L, a_SyncDate);
        
        return lastOperation;
    }

    private static int insertLastOperations(Context context, ArrayList<SyncProvider$TSyncLastOperation> a_LastOperations)
    {
        int result = 0;
        if(a_LastOperations.size() > 0)
        {
            // Walks from the end so the oldest chosen result is inserted first and gets the lowest
            // _id. trimLastOperations relies on a higher _id meaning a newer row when it decides
            // which rows to keep.
            for(int index = a_LastOperations.size() - 1; index >= 0; index--)
            {
                SyncProvider$TSyncLastOperation operation = a_LastOperations.get(index);
                // Each operation gets its own timestamp, taken just before its own insert.
                operation.storageDate = System.currentTimeMillis();
                operation.save(context);
            }

        }
        return result;
    }

    /**
     * Deletes the older rows of one kind, either successes with retCmdCode from 200 to 299 or
     * failures outside that range, so that only the a_SizeLimit rows with the highest _id remain.
     * A limit of 0 or less leaves the table as it is. The bounds are bound as string arguments;
     * the INTEGER affinity of retCmdCode and _id makes SQLite compare them as numbers.
     */
    private static int trimLastOperations(Context a_Context, int a_SizeLimit, boolean a_IsSuccessOperations)
    {
        int result = 0;
        if(a_SizeLimit <= 0)
        {
            if(SyncProvider.debugLogging)
                Log.d(CoreConfig.logTag, "SYNC - SyncProvider - cleanSyncLastOperations no limit defined");
        } else
        {
            String replacedCodeStatus = null;
            if(a_IsSuccessOperations)
                replacedCodeStatus = "(? <=retCmdCode AND retCmdCode <= ?)";
            else
                replacedCodeStatus = "(? > retCmdCode OR  retCmdCode > ?)";
            // Newest rows first, reading only _id.
            Cursor cursor = a_Context.getContentResolver().query(Sync.SyncLastOperation.contentUri, new String[] {
                "_id"
            }, replacedCodeStatus, new String[] {
                Integer.toString(200), Integer.toString(299)
            }, "_id DESC");
            if(cursor != null)
            {
                // keep the newest a_SizeLimit rows of this kind, delete the older ones
                if(cursor.getCount() > a_SizeLimit && cursor.move(a_SizeLimit))
                {
                    // From the starting position before the first row, move(a_SizeLimit) lands on
                    // position a_SizeLimit - 1, the oldest row to keep, and its _id becomes the
                    // cutoff. For example, with ids 10, 9, 8, 7, 6 and a limit of 3, the cursor
                    // stops on 8 and the delete removes 7 and 6.
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    // For successes this builds (? <=retCmdCode AND retCmdCode <= ?) AND ? > _id,
                    // with arguments 200, 299 and the cutoff id, so only rows of the same kind
                    // below the cutoff are deleted.
                    String selection = (new StringBuilder()).append(replacedCodeStatus).append(" AND ").append("?").append(" > ").append("_id").toString();
                    String selectionArgs[] = {
                        Integer.toString(200), Integer.toString(299), Integer.toString(id)
                    };
                    StringBuilder selectionArgsString;
                    int iIndex;
                    if(SyncProvider.debugLogging)
                    {
                        selectionArgsString = new StringBuilder("{");
                        for(iIndex = 0; iIndex < selectionArgs.length; iIndex++)
                            selectionArgsString.append(selectionArgs[iIndex]).append(' ');

                        selectionArgsString.append("}");
                        Log.d(CoreConfig.logTag, (new StringBuilder()).append("SYNC - SyncProvider - cleanSyncLastOperations selection:").append(selection).append(" | ").append(selectionArgsString.toString()).toString());
                    }
                    a_Context.getContentResolver().delete(Sync.SyncLastOperation.contentUri, selection, selectionArgs);
                } else
                if(SyncProvider.debugLogging)
                    Log.d(CoreConfig.logTag, "SYNC - SyncProvider - cleanSyncLastOperations nothing to remove");
                // Closed on both branches once the count and the cutoff have been read.
                cursor.close();
            } else
            if(SyncProvider.debugLogging)
                Log.d(CoreConfig.logTag, "SYNC - SyncProvider - cleanSyncLastOperations cursor null");
        }
        return result;
    }
}
