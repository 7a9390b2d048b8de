package com.minonia.mct.sdk;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Test-side telephony provider ("sms", "call_log"): one SQLite table an authority, rows filtered
 * by the selection the SDK passes, so extraction and restore run against a real store.
 */
public class TelephonyTestProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, date INTEGER,"
                + " date_sent INTEGER, body TEXT, subject TEXT, type INTEGER, read INTEGER, seen INTEGER, protocol INTEGER,"
                + " status INTEGER, reply_path_present INTEGER, service_center TEXT, locked INTEGER, error_code INTEGER, sms_cc INTEGER)");
        db.execSQL("CREATE TABLE call_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, duration INTEGER,"
                + " type INTEGER, new INTEGER, msg_box INTEGER, presentation INTEGER)");
        return true;
    }

    private static String table(Uri uri) {
        return "sms".equals(uri.getAuthority()) ? "sms" : "call_log";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
