/*
 * Maps rows of the additional-field table (item id, version, hash code, last-modified time) to
 * plain objects. It also builds the queries and batch operations that read and write those rows
 * through the provider at Sync.AdditionalField.contentUri. fromCursor reads columns by position,
 * so the cursor must have been queried with getProjection. getFirstFieldById returns the first
 * matching row or null. The batch methods only build ContentProviderOperation objects, and the
 * caller applies them. Every dbId value these methods write or match is 2.
 */
package com.vallevel.sync.client.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.vallevel.app.CoreConfig;

public class TAdditionalField {
    private static final boolean verbose = SyncProvider.debugLogging;
    /**
     * Positions in this array are the indexes fillFromCursor reads, so reordering the entries
     * changes which column lands in which field.
     */
    private final static String[] projection = {
        "itemid",      // index = 0
        "version",     // index = 1
        "hashcode",    // index = 2
        "lastmodified" // index = 3
    };

    public String itemId;
    public int version;
    public String hashcode;
    public long lastModified;

    public static final String getAuthority() {
        return Sync.authority;
    }
    public static final String getSelectionForItems() {
        // The text ends with IN so a parenthesised list of placeholders, one per item id, can be
        // appended after the dbId placeholder.
        return "dbId=? AND itemid IN ";
    }
    public static final String[] getDbIdArgs(final int dbId) {
        // Supplies the value for the dbId placeholder as a single-element array holding the string
        // "2".
        return new String[]{"2"};
    }
    public static final Uri getContentUri() {
        return Sync.AdditionalField.contentUri;
    }
    public static final String[] getProjection() {
        return projection;
    }
    public static final TAdditionalField fromCursor(Cursor c) {
        TAdditionalField CallStat = new TAdditionalField();
        CallStat.fillFromCursor(c);
        return CallStat;
    }

    private void fillFromCursor(Cursor c) {
        // Reads by fixed index to match the projection: 0 itemid, 1 version, 2 hashcode, 3
        // lastmodified. The cursor must already be positioned on a row.
        itemId = c.getString(0);
        version = c.getInt(1);
        hashcode = c.getString(2);
        lastModified = c.getLong(3);
    }

    public static TAdditionalField getFirstFieldById(Context context, int dbId, String itemId) {
        TAdditionalField photoVersionInfo = null;
        ContentResolver resolver = context.getContentResolver();

        if (verbose) Log.d(CoreConfig.logTag, "SYNC - TAdditionalField - getFirstFieldById: item id " + itemId);
        Cursor cursor = null;
        try {
            // Both the item id and dbId must match. If several rows match, only the first one the
            // provider returns is used. The result stays null when there is no row or the query
            // returns no cursor.
            final String selection = "itemid=? AND dbId=?";
            cursor = resolver.query(getContentUri(), getProjection(), selection,
                    new String[] { itemId, "2" }, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    photoVersionInfo = TAdditionalField.fromCursor(cursor);
                    if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, "SYNC - TAdditionalField - load iPhotoVersion:" + photoVersionInfo.version + " mPhotoHashCode:" + photoVersionInfo.hashcode);
                }
            }
        } finally {
            // Closing in finally releases the cursor even when reading the row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        // The full-table dump runs after the cursor is closed, and only when verbose logging is
        // on.
        if (verbose) dump(context);

        return photoVersionInfo;
    }

    public static ContentProviderOperation batchInsertOrUpdate(int dbId, String itemId, TAdditionalField field, boolean insert) {
        ContentProviderOperation ret = null;

        if (verbose) Log.d(CoreConfig.logTag, "SYNC - TAdditionalField - batchInsertOrUpdate: set new additional field for item id " + itemId + ", with DB id 2, insert=" + insert);
        
        ContentValues helperCV = new ContentValues();
        helperCV.put("dbId", 2);
        helperCV.put("hashcode", field.hashcode);
        helperCV.put("version", field.version);
        helperCV.put("lastmodified", field.lastModified);
        // An insert must carry the item id as a column value, while an update finds existing rows
        // by item id in its selection, so only inserts put the id into the values. For example,
        // insert=true gives values dbId, hashcode, version, lastmodified and itemid.
        if (insert) {
            helperCV.put("itemid", itemId);
            ret = ContentProviderOperation.newInsert(getContentUri()).withValues(helperCV).build();
        } else {
            // The update matches on itemid alone, so it rewrites every row with that item id and
            // sets their dbId to 2.
            ret = ContentProviderOperation.newUpdate(getContentUri()).withValues(helperCV)
                    .withSelection("itemid=?",
                    new String[] { itemId }).build();
        }

        return ret;
    }

    public static ContentProviderOperation batchDelete(int dbId, String itemId) {
        if (verbose) Log.d(CoreConfig.logTag, "SYNC - TAdditionalField - batchDelete() for db_id 2, item id = " + itemId);
        // Targets only rows where both the item id and dbId "2" match. Nothing is removed until
        // the caller applies the returned operation.
        return ContentProviderOperation.newDelete(getContentUri()).withSelection(
            "itemid=? AND dbId=?",
            new String[]{
                itemId,
                "2"
            }
        ).build();
    }

    private static void dump(Context context) {
        final String[] projection = {"dbId", "itemid", "version", "hashcode", "lastmodified"};

        ContentResolver resolver = context.getContentResolver();
        // Queries every row with no selection, only so each one can be logged.
        Cursor cursor = resolver.query(TAdditionalField.getContentUri(), projection, null, null, null);

        if (cursor != null) {
            if (verbose) Log.d(CoreConfig.logTag, "SYNC - TAdditionalField - dump() --------------------------------------- AdditionalField: ");

            while (cursor.moveToNext()) {
                if (verbose) Log.d(CoreConfig.logTag, "SYNC - TAdditionalField - dump() dbid=" + cursor.getInt(0) + ", item id=" + cursor.getString(1) + ", version=" + cursor.getString(2) + ", hashcode=" + cursor.getString(3) + ", last-modified="+cursor.getLong(4));
            }

            cursor.close();
        }
    }
}
