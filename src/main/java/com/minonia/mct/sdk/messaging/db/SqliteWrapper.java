package com.minonia.mct.sdk.messaging.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

/**
 * Content resolver calls that log a provider failure (SQLite error or missing permission) and
 * answer null / -1 instead of throwing.
 */
public final class SqliteWrapper {

    private static final String TAG = "SqliteWrapper";

    private SqliteWrapper() {
    }

    public static Cursor query(Context context, ContentResolver resolver, Uri uri, String[] projection,
                               String selection, String[] selectionArgs, String sortOrder) {
        try {
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (SQLiteException | SecurityException e) {
            Log.e(TAG, "query failed: " + uri, e);
            return null;
        }
    }

    public static int update(Context context, ContentResolver resolver, Uri uri, ContentValues values,
                             String where, String[] selectionArgs) {
        try {
            return resolver.update(uri, values, where, selectionArgs);
        } catch (SQLiteException | SecurityException e) {
            Log.e(TAG, "update failed: " + uri, e);
            return -1;
        }
    }

    public static Uri insert(Context context, ContentResolver resolver, Uri uri, ContentValues values) {
        try {
            return resolver.insert(uri, values);
        } catch (SQLiteException | SecurityException e) {
            Log.e(TAG, "insert failed: " + uri, e);
            return null;
        }
    }

    public static int delete(Context context, ContentResolver resolver, Uri uri, String where, String[] selectionArgs) {
        try {
            return resolver.delete(uri, where, selectionArgs);
        } catch (SQLiteException | SecurityException e) {
            Log.e(TAG, "delete failed: " + uri, e);
            return -1;
        }
    }
}
