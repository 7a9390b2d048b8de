/*
 * Opens and versions the SQLite files used for transfer bookkeeping and creates four tables in
 * them: collection keyed by item id, standard and standardwl keyed by type, and nearbyrec keyed by
 * origin. Android's SQLiteOpenHelper calls onCreate when a file is first opened and onUpgrade when
 * the stored version is below 3, and both callbacks keep the database they were given in a field.
 * An upgrade discards every row, because onUpgrade drops the tables before rebuilding them through
 * onCreate.
 */
package com.minonia.mct.sdk.content.transfer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.utils.MctUtils;

public class DBHelper extends SQLiteOpenHelper {

    private SQLiteDatabase database = null;
    
    /**
     * Logs the caller tag and the message, followed by the current stack trace text, under the
     * DBHelper tag.
     */
    public static void logMessage(String caller, String msg) {
        Mct.getInstance().getLog().debug("DBHelper", caller + msg + "\n" + MctUtils.getStackTraceText());
    }
    
    /**
     * Constructor for the default database.
     * 
     * @param context
     */
    DBHelper(Context context) {
        // The named constructor uses the same version 3. Changing the number makes onUpgrade run
        // on existing files and drop their data.
        super(context, "collection.db", null, 3);
        Mct.getInstance().getLog().debug("DBHelper", "construct DBHelper(): default=collection.db");
    }

    DBHelper(Context context, String dbName) {
        super(context, dbName, null, 3);
        Mct.getInstance().getLog().debug("DBHelper", "construct DBHelper(): dbname=" + dbName);
    }

    @Override
	public void onCreate(SQLiteDatabase db) {
        Log.d("DBHelper", "onCreate(): " + db.toString());
        database = db;
        // IF NOT EXISTS lets onUpgrade reuse this method after its drops, and it keeps a repeated
        // call from failing on tables that already exist.
        database.execSQL("CREATE TABLE IF NOT EXISTS collection (id VARCHAR PRIMARY KEY, type VARCHAR, status VARCHAR, mimetype VARCHAR, serverpath VARCHAR, localpath VARCHAR, length LONG, progress LONG, modified VARCHAR)");
        database.execSQL("CREATE TABLE IF NOT EXISTS standard (type VARCHAR PRIMARY KEY, status VARCHAR, count LONG, serverpath VARCHAR, localpath VARCHAR, length LONG, progress LONG)");
        database.execSQL("CREATE TABLE IF NOT EXISTS standardwl (type VARCHAR PRIMARY KEY, status VARCHAR, count LONG, serverpath VARCHAR, localpath VARCHAR, length LONG, progress LONG)");
        database.execSQL("CREATE TABLE IF NOT EXISTS nearbyrec (origin VARCHAR PRIMARY KEY, CT_MESSAGE_COUNTER INTEGER, CT_INITIAL_SSID VARCHAR, CT_SSID VARCHAR, CT_INITIAL_IP_ADDRESS VARCHAR, CT_IP_ADDRESS VARCHAR, CT_INITIAL_PORT INTEGER, CT_PORT INTEGER, CT_INITIAL_SESSION_ID VARCHAR, CT_SESSION_ID VARCHAR, CT_OTHER_SESSION_ID VARCHAR, CT_TRANSFER_PAUSED_STATE VARCHAR, CT_APPLICATION_STATE VARCHAR, CT_TRANSFER_TYPE VARCHAR)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("DBHelper", "onUpgrade(): from " + oldVersion + " to " + newVersion + " DB=" + db.toString());
        database = db;
        database.execSQL("DROP TABLE IF EXISTS collection");
        database.execSQL("DROP TABLE IF EXISTS standard");
        database.execSQL("DROP TABLE IF EXISTS standardwl");
        database.execSQL("DROP TABLE IF EXISTS nearbyrec");
        onCreate(database);
	}

}
