package com.minonia.thumbnails;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of thumbnail URLs that failed (ThumbnailRetryHash): table retryHash(urlHash, errCode).
 */
class OpenHelper extends SQLiteOpenHelper {

    OpenHelper(Context context) {
        super(context, "thumbnail_retry.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE retryHash (urlHash TEXT NOT NULL, errCode TEXT NOT NULL, PRIMARY KEY (urlHash, errCode))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS retryHash");
        onCreate(db);
    }
}
