/*
 * Opens an existing SQLite file for OTGiosDB at version 2 without creating or changing its schema,
 * since onCreate, onUpgrade and onDowngrade only log. Corruption reports go to the
 * OTGiosDB$OTGiosDBHelper$1 handler, which flags the owning OTGiosDB.
 */
package com.minonia.mct.sdk.content.transfer.iosotg;

import com.minonia.mct.sdk.Mct;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class OTGiosDB$OTGiosDBHelper extends SQLiteOpenHelper {
    final OTGiosDB db;
    private Context context = null;

    OTGiosDB$OTGiosDBHelper(OTGiosDB db, Context context, String dbName) {
        super(context, dbName, null, 2, new OTGiosDB$OTGiosDBHelper$1(db, dbName));
        this.db = db;
        this.context = context;
        // Clears any corruption flag left from an earlier open. After this, only the error handler
        // sets it again.
        db.dbCorrupted = false;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB", "onCreate(): do nothing with " + sqLiteDatabase.toString());
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB", "onDowngrade(): from old=" + oldVersion + " to new=" + newVersion + "; do nothing with " + sqLiteDatabase.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB", "onUpgrade(): from old=" + oldVersion + " to new=" + newVersion + "; do nothing with " + sqLiteDatabase.toString());
    }
}
