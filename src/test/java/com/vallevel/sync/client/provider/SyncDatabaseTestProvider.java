package com.vallevel.sync.client.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Test host of the sync database component (SyncProvider), as the core database provider hosts it
 * in the app: one in-memory database, calls routed to the component.
 */
public class SyncDatabaseTestProvider extends ContentProvider {

    private final SyncProvider component = new SyncProvider();

    @Override
    public boolean onCreate() {
        SQLiteOpenHelper helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                component.onCreate(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int o, int n) {
            }
        };
        component.open(getContext(), helper);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return component.query(uri, projection, selection, args, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return component.insert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return component.update(uri, values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return component.delete(uri, selection, args);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
        try {
            return component.applyBatch(this, operations);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getType(Uri uri) {
        return component.getType(uri);
    }
}
