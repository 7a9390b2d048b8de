/*
 * Reports SQLite corruption of the named database back to its OTGiosDB by setting dbCorrupted to
 * true and errorCode to -9, then logs the name. The database passed in is left untouched.
 */
package com.minonia.mct.sdk.content.transfer.iosotg;

import com.minonia.mct.sdk.Mct;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

class OTGiosDB$OTGiosDBHelper$1 implements DatabaseErrorHandler {
    final OTGiosDB db;
    final String dbName;

    OTGiosDB$OTGiosDBHelper$1(OTGiosDB db, String dbName) {
        this.db = db;
        this.dbName = dbName;
    }

    @Override
    public void onCorruption(SQLiteDatabase sqLiteDatabase) {
        this.db.dbCorrupted = true;
        this.db.errorCode = -9;
        Mct.getInstance().getLog().debug("MCTSDK-OTG-OTGiosDB", "onCorrupted(): %s", dbName);
    }
}
