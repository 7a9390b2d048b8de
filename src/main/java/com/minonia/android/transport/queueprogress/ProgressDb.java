/*
 * Creates the SQLite schema for queue progress: one table of blobs keyed by queue id, data type
 * and data id. Because the key is declared ON CONFLICT REPLACE, inserting an existing key
 * overwrites that row. The schema version is 1, and onUpgrade changes nothing.
 */
package com.minonia.android.transport.queueprogress;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database Helper class which implements onCreate and onUpgrade methods, inherits SQLiteOpenHelper.
 * 
 */
class ProgressDb extends SQLiteOpenHelper {
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE progress (" +
                        "queue_id INTEGER, " +
                        "data_type INTEGER, " +
                        "data_id INTEGER, " +
                        "data BLOB, " +
                        "PRIMARY KEY (" +
                        "queue_id, " +
                        "data_type, " +
                        "data_id) ON CONFLICT REPLACE)");

        // These indexes serve lookups by queue alone, or by queue and data type together.
        db.execSQL("CREATE INDEX IDX_1 ON progress (queue_id)");
        db.execSQL("CREATE INDEX IDX_2 ON progress (queue_id, data_type)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // nothing
    }
    

    /**
     * Instantiates a new progress database.
     */
    protected ProgressDb() {
        super((Context) null, (String) null, 1, new SQLiteDatabase.OpenParams.Builder().build());
    }
}
