package com.vallevel.sync.client.connector.event;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Test stand-in for the phone's calendar provider (Robolectric has none): one in-memory SQLite
 * table a path (events, reminders, attendees), whose columns are added as they are first used.
 */
public class FakeCalendarProvider extends ContentProvider {

    private SQLiteDatabase db;
    private final Set<String> known = new HashSet<>();

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int o, int n) {
            }
        }.getWritableDatabase();
        return true;
    }

    private String table(Uri uri) {
        String t = uri.getPathSegments().get(0);
        if (known.add(t)) {
            db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, deleted INTEGER DEFAULT 0)");
            known.add(t + "._id");
            known.add(t + ".deleted");
        }
        return t;
    }

    private void columns(String table, Iterable<String> names) {
        if (names == null) {
            return;
        }
        for (String c : names) {
            if (c.matches("\\w+") && known.add(table + "." + c)) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + c);
            }
        }
    }

    private static String where(Uri uri, String selection) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() > 1 && seg.get(1).matches("\\d+")) {
            String id = "_id=?";
            return selection == null ? id : "(" + selection + ") AND " + id;
        }
        return selection;
    }

    private static String[] whereArgs(Uri uri, String[] args) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() > 1 && seg.get(1).matches("\\d+")) {
            List<String> all = new java.util.ArrayList<>(args == null ? new java.util.ArrayList<String>() : java.util.Arrays.asList(args));
            all.add(seg.get(1));
            return all.toArray(new String[0]);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String t = table(uri);
        if (projection != null) {
            columns(t, java.util.Arrays.asList(projection));
        }
        columns(t, java.util.Arrays.asList("calendar_id", "original_id", "ownerAccount", "event_id"));
        return db.query(t, projection, where(uri, selection), whereArgs(uri, args), null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String t = table(uri);
        columns(t, values.keySet());
        long id = db.insert(t, "_id", values);
        return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String t = table(uri);
        columns(t, values.keySet());
        return db.update(t, values, where(uri, selection), whereArgs(uri, args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), where(uri, selection), whereArgs(uri, args));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
