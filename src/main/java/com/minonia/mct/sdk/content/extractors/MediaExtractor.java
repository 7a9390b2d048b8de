/*
 * Base for extractors that turn a cursor of media rows into a list of transfer File objects.
 * Subclasses supply queryCursor, getFile and getSyncType. scanFiles keeps files that exist and are
 * neither excluded by path nor by extension, counts the excluded ones as skipped, and reports
 * progress for each kept file. getColumnIndex caches the first index it finds for the lifetime of
 * the instance, so each subclass reads just one column through it.
 */
package com.minonia.mct.sdk.content.extractors;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.Extractor;
import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public abstract class MediaExtractor implements Extractor {
    final ContentResolver contentResolver;
    final List<String> extensions;
    final Log log;
    private int skippedCount;
    int columnIndexCache;
    protected Context context;

    protected MediaExtractor(final Context context, String excludedExtensions, final Log log) {
        columnIndexCache = -1;

    	this.skippedCount = 0;

        this.log = log;
        this.context = context;
        contentResolver = context.getContentResolver();

        String[] e = excludedExtensions.toLowerCase().split(",");
        extensions = e.length == 0 ? new ArrayList<String>() : Arrays.asList(e);

    }

    protected MediaExtractor(final Context context, final Log log) {
        this(context, "", log);
    }

    protected abstract Cursor queryCursor() throws SQLiteException;

    protected abstract java.io.File getFile(Cursor fileCursor);

    public abstract String getSyncType();

    public List<File> scanFiles(final ContentProgress progress) {
        final List<File> files = new ArrayList<>();

        this.skippedCount = 0;
        Cursor fileCursor = null;
        try {
            // A failing query is treated like a null cursor, so the list stays empty and
            // onItemProgress receives zero.
            fileCursor = queryCursor();
        }
        catch (SQLiteException ignored) {
        	// a failed query leaves the list empty
		}
		if (fileCursor != null) {
			// totalFiles counts every row, including skipped ones. With ten rows and two excluded,
			// progress ends at 8 of 10.
			int totalFiles = fileCursor.getCount();
            int transferredFiles = 0;

            while (fileCursor.moveToNext()) {
                if (addFileFromCursor(fileCursor, files)) {
                    progress.onProgress(new ProgressInfo(++transferredFiles, totalFiles));
                }
            }

            fileCursor.close();
        }

        log.debug(getSyncType(), "retrieved files " + files.size());

        progress.onItemProgress("", files.size());

        return files;
    }

    final public int getSkippedCount() {
        return skippedCount;
    }

    /**
     * Matching is by substring anywhere in the full path, so a directory whose name holds a marker
     * excludes every file below it.
     */
    protected static boolean isExcludedFile(java.io.File file) {
        return (true == file.getPath().contains("SncrOtgResponderMTP"))
        		// ues contains to catches both SncrOtg and SncrOtgResponderMTP names
        		|| (true == file.getPath().contains("SncrOtg"))
                || (true == file.getPath().contains("speciallog.txt"))
				;
    }

    private boolean addFileFromCursor(Cursor fileCursor, List<File> files) {
        boolean result = false;

        java.io.File file = null;
        try {
            // A row whose file cannot be built or does not exist is dropped without counting as
            // skipped.
            file = getFile(fileCursor);
        } catch (Exception ignored){

        }

        if (file != null && file.exists()) {
            // Unlike the documents scan, this comparison is case-sensitive against the lowercased
            // list.
            if (isExcludedFile(file) || extensions.contains(FilenameUtils.getExtension(file.getAbsolutePath()))) {
                skippedCount++;
                log.warn(getSyncType(), "MediaScanner ignoring " + file.getPath());
            } else {
                // passed all the filters
                files.add(new File(file.getAbsolutePath()));
                result = true;
            }
        }

        return result;
    }

    final int getColumnIndex(Cursor cursor, String columnName) {
        return (columnIndexCache != -1) ? columnIndexCache : (columnIndexCache = cursor.getColumnIndex(columnName));
    }
}
