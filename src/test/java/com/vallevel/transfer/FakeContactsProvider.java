package com.vallevel.transfer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

/**
 * Test stand-in for the phone's contacts provider (Robolectric has none): raw_contacts and data
 * tables in an in-memory SQLite database, addressed with ContactsContract's URIs.
 */
public class FakeContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 1, version INTEGER DEFAULT 1,"
                        + " starred INTEGER DEFAULT 0, account_name TEXT, account_type TEXT, sourceid TEXT,"
                        + " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT, display_name TEXT)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0,"
                        + " is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, photo_id INTEGER");
                for (int i = 1; i <= 14; i++) {
                    data.append(", data").append(i).append(" TEXT");
                }
                data.append(", data15 BLOB)");
                d.execSQL(data.toString());
                d.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                        + " account_type TEXT, ungrouped_visible INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int o, int n) {
            }
        }.getWritableDatabase();
        return true;
    }

    private static String table(Uri uri) {
        String first = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if ("contacts".equals(first)) {
            return "raw_contacts";
        }
        return first;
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
        return db.query(table(uri), projection, where(uri, selection), whereArgs(uri, args), null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        ContentValues v = new ContentValues(values);
        if ("raw_contacts".equals(table)) {
            if (uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME) != null) {
                v.put("account_name", uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME));
                v.put("account_type", uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE));
            }
        }
        long id = db.insert(table, "_id", v);
        if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(v.getAsString("mimetype"))) {
            // As the system provider does, the raw contact takes its display name from its name.
            db.execSQL("UPDATE raw_contacts SET display_name=trim(coalesce(?, ifnull(?, '') || ' ' || ifnull(?, '')))"
                    + " WHERE _id=?", new Object[] {v.getAsString("data1"), v.getAsString("data2"),
                    v.getAsString("data3"), v.getAsString("raw_contact_id")});
        }
        // As the system provider does, observers of the contacts hear of the change.
        getContext().getContentResolver().notifyChange(uri, null);
        return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, where(uri, selection), whereArgs(uri, args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String table = table(uri);
        String w = where(uri, selection);
        String[] a = whereArgs(uri, args);
        if ("raw_contacts".equals(table)) {
            Cursor c = db.query(table, new String[] { "_id" }, w, a, null, null, null);
            while (c.moveToNext()) {
                db.delete("data", "raw_contact_id=?", new String[] { Long.toString(c.getLong(0)) });
            }
            c.close();
        }
        return db.delete(table, w, a);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Adds a contact with a name and a mobile number, as the contacts app would. */
    public static void addContact(android.content.ContentResolver resolver, String given, String family, String phone) {
        ContentValues raw = new ContentValues();
        long id = Long.parseLong(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw).getLastPathSegment());
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        name.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, given);
        name.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, family);
        resolver.insert(ContactsContract.Data.CONTENT_URI, name);
        ContentValues tel = new ContentValues();
        tel.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        tel.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        tel.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        tel.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        resolver.insert(ContactsContract.Data.CONTENT_URI, tel);
    }
}
