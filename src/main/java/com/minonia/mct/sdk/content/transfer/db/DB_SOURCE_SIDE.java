/*
 * Opens the source side's my_inventory.db through DBHelper, so that file gets the same four-table
 * schema as collection.db, and stores the context, the helper and the open database in the fields
 * it sets.
 */
package com.minonia.mct.sdk.content.transfer.db;

import android.content.Context;

import com.minonia.mct.sdk.Mct;

public class DB_SOURCE_SIDE extends DB {

	public DB_SOURCE_SIDE(Context context) {
		this(context, true);
	}

	/**
	 * Constructor: opens the source-side inventory database.
	 * 
	 * @param context
     * @param writable true if writable
	 */
	public DB_SOURCE_SIDE (Context context, boolean writable) {
        this.context = context;
        dbHelper = new DBHelper(this.context, "my_inventory.db");
        
        // When writable is false, getReadableDatabase is called instead. The one-argument
        // constructor always passes true.
        database = (writable) ? dbHelper.getWritableDatabase() : dbHelper.getReadableDatabase();

        Mct.getInstance().getLog().debug("MctDB-SourceSide", "DBHelper() SOURCE created helper object=" +
                dbHelper + ", dbname=" + dbHelper.getDatabaseName());
    }


}
