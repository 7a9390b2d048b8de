package com.minonia.mct.sdk.content.transfer.db;

import android.content.Context;

import com.minonia.mct.sdk.Mct;

/**
 * Opens collection.db, the same file the default DBHelper constructor uses.
 */
public class DB_TARGET_SIDE extends DB {

	public DB_TARGET_SIDE(Context context) {
		this(context, true);
	}

	/**
	 * Constructor: opens the target-side collection database, always writable.
	 * 
	 * @param context,
	 *            Context
     * @param writable not used
	 */
	private DB_TARGET_SIDE (Context context, boolean writable) {
        this.context = context;
        dbHelper = new DBHelper(this.context, "collection.db");
    	// Always writable, whatever the flag says; this throws if the database cannot be opened
    	// for writing.
    	database = dbHelper.getWritableDatabase();
    	
        Mct.getInstance().getLog().debug("MctDB-TargetSide", "DBHelper() TARGET created helper object=" + 
                dbHelper + ", dbname=" + dbHelper.getDatabaseName());
	}
}
