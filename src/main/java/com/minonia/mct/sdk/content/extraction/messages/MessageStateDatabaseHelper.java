/*
 * SQLite helper for message_state.db at schema version 1. It holds one message_state table that
 * pairs a client_id with a server_id text value under an integer _id key. onCreate builds the
 * table and logs the statement only when log is non-null. onUpgrade drops and recreates the table,
 * so any version upgrade discards every stored row.
 */
package com.minonia.mct.sdk.content.extraction.messages;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.minonia.util.Log;

public class MessageStateDatabaseHelper extends SQLiteOpenHelper {

    static final String TAG = MessageStateDatabaseHelper.class.getSimpleName();
    private Log log;

    //language=SQL
    private static final String CREATE_TABLE =
            "CREATE TABLE message_state (_id INTEGER PRIMARY KEY,client_id TEXT,server_id TEXT);";

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (log != null) {
            log.debug(TAG, CREATE_TABLE);
        }
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS message_state");
        onCreate(db);
    }

    /**
     * Opens message_state.db in the given context's databases, at version 1.
     */
    protected MessageStateDatabaseHelper(Context context) {
        super(context, "message_state.db", null, 1);
    }
}
