/*
 * Answers whether a URL is recorded as failed in the SQLite table "retryHash", whose rows are
 * keyed by a CRC32 hex string of the URL and an HTTP error code. hasFailed opens the database
 * lazily through one static helper under one static lock, runs a single query, then closes both
 * cursor and database, so each call reopens it.
 */
package com.minonia.thumbnails;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.minonia.util.Log;

import java.net.HttpURLConnection;
import java.util.zip.CRC32;

public class ThumbnailRetryHash {

    private Context context;
    /**
     * Static, so every instance shares it; it guards the static openHelper and the
     * open-query-close sequence.
     */
    private static Object lock = new Object();

    /**
     * Shared mutable state, used only inside the lock and reset before and after each use.
     */
    private final CRC32 checksum = new CRC32();
    private SQLiteDatabase database;
    /**
     * Created once on first use and kept for the life of the class.
     */
    private static OpenHelper openHelper;

    Log log;

    public ThumbnailRetryHash(Context context, Log log) {
        this.context = context;
        this.log = log;
    }

    private static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    private void closeDatabase() {
        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }

    /**
     * Null or empty URL returns false without opening the database; any exception during the query
     * is logged and also yields false.
     */
    public final boolean hasFailed(String url, int whichError) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Cursor cursor = null;
        String urlHash;
        String errCode;
        synchronized (lock) {
            if (database == null || !database.isOpen()) {
                if (openHelper == null) {
                    openHelper = new OpenHelper(context);
                }
                database = openHelper.getWritableDatabase();
            }

            // Get the hash
            try {
                checksum.reset();
                // getBytes() uses the platform default charset, so the hash depends on it.
                checksum.update(url.getBytes());
                // Not zero-padded: a checksum of 255 becomes "ff", so stored rows match only if
                // written in the same form.
                urlHash = Long.toHexString(checksum.getValue());
                checksum.reset();
                // The query matches only rows with code 400 (HTTP_BAD_REQUEST).
                errCode = String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST);
                cursor = database.query("retryHash",
                                        new String[]{"urlHash", "errCode"},
                                        "urlHash = ? AND errCode = ?",
                                        new String[]{urlHash, errCode},
                                        null,
                                        null,
                                        null);
                if ((cursor != null) && (cursor.getCount() > 0)) {
                    log.debug("ThumbnailRetryHash", "%s doesn't have a thumbnail", url);
                    return true;
                }
            } catch (Exception exception) {
                log.error("ThumbnailRetryHash", "containsUrl(%s): %s", url, exception);
            } finally {
                closeCursor(cursor);
                // Closing here means the next call reopens the database through
                // getWritableDatabase.
                closeDatabase();
            }
        }
        return false;
    }

}
