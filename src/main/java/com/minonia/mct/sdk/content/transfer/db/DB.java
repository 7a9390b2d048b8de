/*
 * Stores transfer state in an SQLite database opened through DBHelper: one row per file in
 * "collection", one summary row per category in "standard" (and "standardwl"), and nearby-message
 * records in "nearbyrec". The populate methods fill these tables, inside a transaction, from an
 * ItemCollection or from lists of OTG objects. The transfer flow then pulls pending rows
 * (getNextPendingItem and its variants), marks them transferred or error through
 * setItemTransferred and setItemFailed, and reads totals through getCategories,
 * getTallyAllCategories and getItemCategories. isStandardCategory decides which of the two main
 * tables most category operations touch. A process-wide ReentrantLock covers the populate methods,
 * getItemCollection and removeCategory, while every other method uses the shared database handle
 * without it; settings are kept apart, as JSON in a cache file.
 */
package com.minonia.mct.sdk.content.transfer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.content.transfer.TransferConstants;
import com.minonia.mct.sdk.content.transfer.utilities.TransferHandler;
import com.minonia.mct.sdk.nearby.NearbyMessage;
import com.minonia.mct.sdk.otg.OTGMtpObjectInfo;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.TransferableCategory;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.p2p.containers.settings.Settings.Listable;
import com.minonia.p2p.helpers.Utils;
import com.minonia.p2p.utilities.MinoniaIOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance built with a Context opens its own writable database through a new DBHelper, and
 * close releases it.
 */
public class DB implements TransferConstants {
    /**
     * Used to read the is_reorder_category boolean resource and to find the cache directory that
     * holds settings.txt.
     */
    protected Context context;
    /**
     * Created once in the constructor; it supplies the database handle and the database name that
     * nearly every log line includes.
     */
    protected DBHelper dbHelper;
    /**
     * Opened once in the constructor and shared by every method here; close() closes it and
     * nothing in this class reopens it.
     */
    protected SQLiteDatabase database;

    /**
     * This lock is static, so it is shared by every DB instance in the process. The populate
     * methods, getItemCollection and removeCategory take it, but the other readers and writers
     * run without it.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    // Waits up to 20 seconds for the shared lock; the timeout argument is not used.
    private static boolean acquireLock(int timeout) {
        // The starting value of true is always replaced, either by tryLock's answer or by false
        // after an interrupt.
        boolean result = true;
        try {
            // An interrupt while waiting returns false, because the lock was not taken.
            result = lock.tryLock(20L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            result = false;
        }

        // Callers here do not branch on this value; instead their finally blocks check
        // isHeldByCurrentThread, so they unlock only a lock this thread actually took.
        return result;
    }

    /**
     * Leaves context, dbHelper and database null, so any method that touches them would throw
     * NullPointerException until a subclass assigns the protected fields.
     */
    public DB() {
    }

    /**
     * Instantiates a new data base.
     *
     * @param context the context
     */
    public DB(Context context) {
        // Delegates to the private constructor with load set to true; that constructor never reads
        // the flag.
        this(context, true);
    }

    /**
     * Opens the writable database at once, so building an instance touches storage; both log calls
     * run only after the database is open.
     */
    private DB(Context context, boolean load) {
        this.context = context;
        dbHelper = new DBHelper(context);
        database = dbHelper.getWritableDatabase();
        Mct.getInstance().getLog().debug("MctDB", "DBHelper() DB created helper object=" + dbHelper);
        DBHelper.logMessage("DBHelper() DB created helper dbname=", dbHelper.getDatabaseName());
    }

    /**
     * Close.
     */
    public final void close() {
        // Any exception from closing is logged and swallowed, so calling close twice, or from
        // finalize after an explicit close, does not throw.
        try {
            database.close();
            Mct.getInstance().getLog().debug("MctDB", "DBHelper() DB closed, helper object=" + dbHelper);
            DBHelper.logMessage("DBHelper() DB closed, helper dbname=", dbHelper.getDatabaseName());
        } catch (Exception e) {
            Mct.getInstance().getLog().debug("MctDB", "closing exception " + (e == null ? "null" : e.getMessage()));
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the database when the garbage collector finalizes the instance, which covers
        // callers that never call close; close's own catch keeps this path from throwing.
        Mct.getInstance().getLog().debug("MctDB", "DBHelper() DB finalize helper object=" + dbHelper);
        close();
        super.finalize();
    }

    /**
     * Populates the collection with OTG items, one category after another.
     *
     * @param photo  the photos
     * @param audio  the music files
     * @param videos the videos
     * @param doc    the documents
     */
    public final void populateOtgItems(List<OTGMtpObjectInfo> photo, List<OTGMtpObjectInfo> audio,
                                       List<OTGMtpObjectInfo> videos, List<OTGMtpObjectInfo> doc) {
        Mct.getInstance().getLog().debug("MctDB", "otg_populate() (" + dbHelper.getDatabaseName() + ")");

        // The four lists are read here, before the try block, so a null list throws
        // NullPointerException to the caller before the lock is taken and before anything is
        // inserted.
        Mct.getInstance().getLog().debug("MctDB", "otg_populate() photos=" + photo.size());
        Mct.getInstance().getLog().debug("MctDB", "otg_populate() videos=" + videos.size());
        Mct.getInstance().getLog().debug("MctDB", "otg_populate() audios=" + audio.size());
        Mct.getInstance().getLog().debug("MctDB", "otg_populate() docs=" + doc.size());
        try {
            // The inserts run under the shared lock, but the returned flag is not checked, so the
            // transaction below starts even when the 20-second wait ends without the lock.
            acquireLock(20);
            // The transaction is marked successful only if the whole loop finishes without an
            // exception, and any exception rolls back every row inserted so far. A failed insert
            // that merely returns -1 does not stop the loop.
            database.beginTransaction();
            try {
                boolean isReorderCategory = context.getResources().getBoolean(R.bool.is_reorder_category);
                Mct.getInstance().getLog().debug("MctDB", "OTG : populate Items : isReorderCategory = " + isReorderCategory);

                // The default order is photos, videos, music, documents. With is_reorder_category
                // set, videos come first, which changes only the order in which the rows are
                // inserted.
                String[] cats = {"photos.sync", "videos.sync", "music.sync", "document.sync"};
                String[] newReOrderedCategories = cats;
                if (isReorderCategory) {
                    newReOrderedCategories = new String[]{"videos.sync", "photos.sync", "music.sync", "document.sync"};
                }
                for (int i = 0; i < newReOrderedCategories.length; i++) {
                    String cat = newReOrderedCategories[i];
                    // The switch only sees the four names from the arrays above; each case inserts
                    // one input list, with its category name stored as the row type.
                    switch (cat) {
                        case "photos.sync": {
                            for (OTGMtpObjectInfo info : photo) {
                                insertPendingOtgItem(info, "photos.sync");
                            }
                            break;
                        }
                        case "videos.sync": {
                            for (OTGMtpObjectInfo info : videos) {
                                insertPendingOtgItem(info, "videos.sync");
                            }
                            break;
                        }

                        case "music.sync": {
                            for (OTGMtpObjectInfo info : audio) {
                                insertPendingOtgItem(info, "music.sync");
                            }
                            break;
                        }
                        case "document.sync": {
                            for (OTGMtpObjectInfo info : doc) {
                                insertPendingOtgItem(info, "document.sync");
                            }
                            break;
                        }
                    }
                }
                // Reached only after every list has been walked; without this call, endTransaction
                // would roll back all the inserts.
                database.setTransactionSuccessful();
            } catch (Exception xception) {
            } finally {
                // Commits if setTransactionSuccessful ran and otherwise rolls back. Because the
                // inner catch is empty, the caller cannot tell which one happened.
                database.endTransaction();
            }
        } catch (Exception e) {
        } finally {
            // The check is needed because acquireLock may have timed out or been interrupted, and
            // unlocking a lock the thread does not hold would throw IllegalMonitorStateException.
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * Replaces every row of "standard" and "standardwl" with one standard row per OTG object, all
     * in a single locked transaction; the list is read before the try block, so a null list throws
     * to the caller.
     */
    public final void populateOtgStandard(List<OTGMtpObjectInfo> standard) {
        Mct.getInstance().getLog().debug("MctDB", "otg_populate_standard() (" + dbHelper.getDatabaseName() + ")");
        Mct.getInstance().getLog().debug("MctDB", "otg_populate_standard() standard=" + standard.size());

        try {
            acquireLock(20);
            database.beginTransaction();
            try {
                // The delete runs inside the transaction, so if a later insert throws, the delete
                // is rolled back too and the previous standard rows survive.
                clearStandardItems();

                for (OTGMtpObjectInfo info : standard) {
                    insertPendingStandardOtgItem(info);
                }

                database.setTransactionSuccessful();
            } catch (Exception xception) {
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * Merges a newly built ItemCollection into the database. Media items whose category and path
     * are not already stored are appended to "collection", "standard" is rebuilt from the
     * collection's item table, and error rows are requeued, all in one transaction under the
     * shared lock.
     */
    public final void populate(ItemCollection items) {

        Mct.getInstance().getLog().debug("MctDB", "populate() (" + dbHelper.getDatabaseName() + ")");
        try {
            // The snapshot is taken before this method's own acquireLock call. getItemCollection
            // takes and releases the lock on its own.
            ItemCollection existing = getItemCollection(null, null);
            acquireLock(20);
            Mct.getInstance().getLog().debug("MctDB", "getLastItemId() (" + dbHelper.getDatabaseName() + ")");
            // lastId becomes one more than the largest numeric id in "collection": stored ids 1 to
            // 41 give 42. When the table is empty, MAX returns NULL, getInt reads it as 0 and
            // lastId stays 0, so new items keep the ids they arrived with.
            int lastId = 0;
            // The CAST makes ids compare as numbers, so "10" ranks above "9"; comparing them as
            // text would pick "9".
            String query = new StringBuilder().append("SELECT MAX ( " + "CAST").append('(').append("id").append(" AS INTEGER)" + ") FROM ").append("collection").toString();
            Cursor cursor = database.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    lastId = cursor.getInt(0);
                    // When the maximum is 0 or negative, the increment is skipped and lastId stays
                    // 0, which turns off renumbering in the loop below.
                    if (lastId > 0) {
                        lastId++;
                    }
                }
                cursor.close();
            }

            boolean isReorderCategory = context.getResources().getBoolean(R.bool.is_reorder_category);
            Mct.getInstance().getLog().debug("MctDB", "populate Items : isReorderCategory = " + isReorderCategory);
            String[] categories = items.getCategoryNames();
            if (isReorderCategory) {
                // With reordering on, videos.sync is moved to the front, so video rows are
                // inserted before the other categories.
                categories = moveVideosFirst(categories);
            }
            // Everything from here to setTransactionSuccessful commits or rolls back as one unit,
            // including the rebuild of the standard tables and the status reset.
            database.beginTransaction();
            try {
                String[] categoryNames;
                int j = (categoryNames = categories).length;
                for (int i = 0; i < j; i++) {
                    String category = categoryNames[i];
                    ItemCollection c = items;
                    Map<String, Item> catItems = c.getCategory(category);
                    for (Map.Entry<String, Item> entry : catItems.entrySet()) {
                        Item item = entry.getValue();
                        // A new item counts as a duplicate when the snapshot holds the same
                        // category and path. Duplicates are skipped entirely, so existing rows
                        // keep their id, status and progress.
                        Item dup = existing.findItem(category, item.getPath());
                        if (dup == null) {
                            // With lastId 42, three new items get ids 42, 43 and 44, and lastId
                            // ends at 45. The post-increment keeps lastId one past the last id
                            // handed out.
                            if (lastId > 0) {
                                item.setId(String.valueOf(lastId++));
                            }
                            Mct.getInstance().getLog().debug("MctDB", "insertPendingItem() (" + dbHelper.getDatabaseName() + ") id=" + item.getId() + " type=" + category);
                            // getContentValues already fills every column. The puts that follow
                            // override status to "pending" and progress to 0 whatever status the
                            // incoming item had.
                            ContentValues con = getContentValues(item, category);
                            con.put("id", item.getId());
                            con.put("type", category);
                            con.put("status", "pending");
                            con.put("mimetype", item.getMimeType());
                            con.put("serverpath", item.getPath());
                            con.put("localpath", item.getPath());
                            con.put("length", Long.valueOf(item.getSize()));
                            con.put("progress", Integer.valueOf(0));
                            con.put("modified", Utils.formatDate(item.getModified()));
                            long result = database.insert("collection", null, con);
                            if (1L != result) {
                            }
                        }
                    }
                }

                // Unlike "collection", which only gains rows here, the standard tables are emptied
                // and refilled from the item table. insertStandardItem skips any item whose id
                // contains wallpapers or wifi.
                clearStandardItems();
                // insertServerPath is false, so no serverpath value is supplied for these standard
                // rows.
                for (Map.Entry entry : items.getItemTable().entrySet()) {
                    insertStandardItem((String) entry.getKey(), (Item) entry.getValue(), false);
                }

                Mct.getInstance().getLog().debug("MctDB", "extractNonTransferableContacts() (" + dbHelper.getDatabaseName() + ")");
                // The count of non-transferable contacts arrives as text in the additional values.
                // "5" adds one standard row of that type built with count 5, while "0", a negative
                // number or text that does not parse adds nothing.
                if ((items.getAdditional() != null) && (items.getAdditional().getValues() != null) && (items.getAdditional().getValues().containsKey("contacts.sync.nonTransferrable"))) {
                    String countText = items.getAdditional().getValues().get("contacts.sync.nonTransferrable");
                    try {
                        int count = Integer.parseInt(countText);
                        Mct.getInstance().getLog().debug("MctDB", "extractNonTransferableContacts() found %d", new Object[]{Integer.valueOf(count)});
                        if (count > 0) {
                            Item section = new Item("contacts.sync.nonTransferrable", "", "pending", 0L, count);
                            insertStandardItem("contacts.sync.nonTransferrable", section, false);
                        }
                    } catch (Exception e) {
                        Mct.getInstance().getLog().debug("MctDB", "extractNonTransferableContacts()", e, new Object[0]);
                    }
                }
                // Rows left as error in either table become pending again, so items that failed in
                // an earlier run are offered again; this runs inside the same transaction as the
                // inserts.
                setAllStatus("error", "pending");

                database.setTransactionSuccessful();
            } catch (Exception xception) {
            } finally {
                database.endTransaction();
            }
        } catch (Exception e) {
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * Keeps every name and the relative order of the others, and moves each case-insensitive match
     * for videos.sync to index 0. For example, [photos.sync, videos.sync, music.sync] becomes
     * [videos.sync, photos.sync, music.sync]. If the name appeared twice, the later copy would end
     * up first.
     */
    private static String[] moveVideosFirst(String[] categoryNames) {
        ArrayList<String> categoriesList = new ArrayList();
        for (int i = 0; i < categoryNames.length; i++) {
            if (categoryNames[i].equalsIgnoreCase("videos.sync")) {
                categoriesList.add(0, categoryNames[i]);
            } else {
                categoriesList.add(categoryNames[i]);
            }
        }
        categoryNames = categoriesList.toArray(new String[categoriesList.size()]);
        return categoryNames;
    }

    /**
     * Deletes collection rows whose stored path no longer names an existing regular file on this
     * device. Only the getItemCollection snapshot is taken under the shared lock; the deletes run
     * in a transaction without it.
     */
    public final void removeNonExistingFiles() {
        Mct.getInstance().getLog().debug("MctDB", "removeNonExistingFiles() (" + dbHelper.getDatabaseName() + ")");

        ItemCollection existing = getItemCollection(null, null);

        String[] categoryNames;
        int j = (categoryNames = existing.getCategoryNames()).length;

        database.beginTransaction();
        try {
            for (int i = 0; i < j; i++) {
                String category = categoryNames[i];
                for (Map.Entry<String, Item> entry : existing.getCategory(category).entrySet()) {

                    Item item = entry.getValue();
                    String localPath = item.getPath();
                    boolean isExists = false;
                    // An empty or null path counts as missing, so that row is selected for
                    // deletion. isFile already implies exists, and a directory counts as missing.
                    if (!TextUtils.isEmpty(localPath)) {
                        File isFiles = new File(localPath);
                        isExists = (isFiles.isFile()) && (isFiles.exists());
                    }
                    if (!isExists) {
                        // The delete matches on localpath, so every row with that same path is
                        // removed, whatever its category, and the count logged below can be
                        // greater than 1.
                        int result = database.delete("collection", "localpath=?", new String[]{localPath});
                        Mct.getInstance().getLog().debug("MctDB", "removeNonExistingFiles() removed %s (%d)", new Object[]{localPath, Integer.valueOf(result)});
                    }
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception xception) {
            // Returns without committing, so endTransaction rolls back every delete made in this
            // pass.
            return;
        } finally {
            database.endTransaction();
        }
    }


    /**
     * Adds one pending standard row for an OTG object. Its type and count come from the object,
     * localpath holds the relative path, and serverpath holds the object handle as text.
     */
    private boolean insertPendingStandardOtgItem(OTGMtpObjectInfo item) {
        Mct.getInstance().getLog().debug("MctDB", "insertPendingStandardItem() (" + dbHelper.getDatabaseName() + ") id=" + item.getObjectInfo().getObjectHandle() + " type=" + item.getType());
        String path = item.getBasePath() + item.getObjectInfo().getName();
        // Drops a single leading slash: a base path "/DCIM/" and the name "a.jpg" give
        // "DCIM/a.jpg".
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        Long fileSize;
        ContentValues con = new ContentValues();
        con.put("type", item.getType());
        con.put("count", Integer.valueOf(item.getCount()));
        con.put("status", "pending");
        con.put("localpath", path);
        // On API 24 and later the long size accessor is used. Older releases read the int size
        // instead and fall back to Integer.MAX_VALUE if that read throws IllegalStateException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileSize =  item.getObjectInfo().getCompressedSizeLong();
        } else {
            int result = 2147483647;
            try {
                result = item.getObjectInfo().getCompressedSize();
            } catch (IllegalStateException e) {
                result = Integer.MAX_VALUE;
            }

            fileSize = (long) result;
        }
        con.put("length", fileSize);
        con.put("progress", Integer.valueOf(0));
        con.put("serverpath", String.valueOf(item.getObjectInfo().getObjectHandle()));
        // Returns true only when insert reports row id 1; any other row id, and -1 for a failed
        // insert, give false.
        return 1L == database.insert("standard", null, con);
    }


    /**
     * Ids containing "wallpapers" or "wifi" are skipped and still return true, so those entries
     * never get a standard row through this method.
     */
    public final boolean insertStandardItem(String type, Item item, boolean insertServerPath) {
        boolean returnValue = true;

        if ((item.getId().contains("wallpapers")) || (item.getId().contains("wifi"))) {
            Mct.getInstance().getLog().debug("MctDB", "insertPendingStandardItem() this is part of the settings hence skipping " + item.getId());
        } else {
            String status = item.getStatus();
            Mct.getInstance().getLog().debug("MctDB", "insertPendingStandardItem() (" + dbHelper.getDatabaseName() + ") id=" + item.getId() + " type=" + type + " status=" + status);
            ContentValues con = new ContentValues();
            con.put("type", type);
            con.put("count", Integer.valueOf(item.getCount()));
            // An empty or null status is stored as pending; any other status is copied as is, so
            // an item marked transferred is stored as transferred.
            con.put("status", TextUtils.isEmpty(status) ? "pending" : status);
            // When insertServerPath is false, the serverpath column gets no value from here.
            if (insertServerPath) {
                con.put("serverpath", item.getLocalPath());
            }
            con.put("localpath", item.getPath());
            con.put("length", Long.valueOf(item.getSize()));
            con.put("progress", Integer.valueOf(0));
            long result = database.insert("standard", null, con);
            // As with the OTG insert, true means the new row id is exactly 1.
            returnValue = 1L == result;

        }
        return returnValue;
    }

    /**
     * Records a category that is already done: status transferred and progress equal to length.
     * getTallyAllCategories reads progress equal to length as all of the category's files
     * transferred.
     */
    public final boolean insertTransferredStandardItem(String type, Item item) {
        Mct.getInstance().getLog().debug("MctDB", "insertPendingStandardItem() (" + dbHelper.getDatabaseName() + ") id=" + item.getId() + " type=" + type);
        ContentValues con = new ContentValues();
        con.put("type", type);
        con.put("count", Integer.valueOf(item.getCount()));
        con.put("status", "transferred");
        con.put("localpath", item.getPath());
        con.put("length", Long.valueOf(item.getSize()));
        con.put("progress", Long.valueOf(item.getSize()));
        long result = database.insert("standard", null, con);
        return 1L == result;
    }

    /**
     * Writes the same kind of already-transferred row into "standardwl", which getItemCategoriesWL
     * reads. A missing table makes insert return -1, so this returns false.
     */
    public final boolean insertTransferredSettingsItem(String type, Item item) {
        Mct.getInstance().getLog().debug("MctDB", "insertPendingSettingsWL() (" + dbHelper.getDatabaseName() + ") id=" + item.getId() + " type=" + type);
        ContentValues con = new ContentValues();
        con.put("type", type);
        con.put("count", Integer.valueOf(item.getCount()));
        con.put("status", "transferred");
        con.put("localpath", item.getPath());
        con.put("length", Long.valueOf(item.getSize()));
        con.put("progress", Long.valueOf(item.getSize()));
        long result = database.insert("standardwl", null, con);
        return 1L == result;
    }

    /**
     * Groups every collection row whose status is error or pending under its type column, so the
     * result also holds items that were never attempted, not only failures.
     */
    public final Map<String, List<Item>> getFailedItems() {
        Mct.getInstance().getLog().debug("MctDB", "getFailedItems() (" + dbHelper.getDatabaseName() + ")");

        Map<String, List<Item>> result = new HashMap();

        // This formatted string is used only for the log comparison; the StringBuilder text is
        // what runs. The same pattern of two matching query strings repeats throughout the class.
        String query = String.format("SELECT * FROM collection WHERE status = '%s' OR status = '%s'", new Object[]{"error", "pending"});
        StringBuilder sb = new StringBuilder(80);
        sb.append("SELECT * FROM ").append("collection").append(" WHERE ").append("status").append(" = '").append("error").append("' OR ").append("status").append(" = '").append("pending").append("'");
        Mct.getInstance().getLog().debug("MctDB", "getFailedItems() query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});
        Cursor cursor = database.rawQuery(sb.toString(), null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Item item = itemFromCursor(cursor);
                String category = cursor.getString(cursor.getColumnIndex("type"));
                // The first row of a category creates its list; later rows are appended to that
                // list.
                if (result.containsKey(category)) {
                    ((List) result.get(category)).add(item);
                } else {
                    List<Item> items = new ArrayList();
                    items.add(item);
                    result.put(category, items);
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Counts one unit for each standard category that is pending or error, not in the skipped set
     * and has a positive count, plus one for each pending or error collection row. For example,
     * contacts pending with count 120 plus three pending photos gives 1 + 3 = 4.
     */
    public final int getItemsToTryCount() {
        Mct.getInstance().getLog().debug("MctDB", "getItemsToTryCount() (" + dbHelper.getDatabaseName() + ")");

        int count = 0;
        String query = String.format("SELECT type, count from standard where status = 'pending' OR status = 'error'", new Object[0]);
        StringBuilder sb = new StringBuilder(120);
        sb.append("SELECT ").append("type").append(',').append("count").append(" FROM ").append("standard").append(" WHERE ").append("status").append(" = '").append("pending").append("' OR ").append("status").append(" = '").append("error").append("'");
        Mct.getInstance().getLog().debug("MctDB", "getItemsToTryCount() query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});
        Cursor cursor = database.rawQuery(sb.toString(), null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String category = cursor.getString(cursor.getColumnIndex("type"));
                // A skipped category, or one with a count of 0, adds nothing even while it is
                // pending.
                if ((!TransferHandler.getSkippedCategories().contains(category)) &&
                        (cursor.getInt(cursor.getColumnIndex("count")) > 0)) {
                    count++;
                }
            }
            cursor.close();
        }

        query = String.format("SELECT COUNT(*) FROM collection WHERE status = '%s' OR status = '%s'", new Object[]{"error", "pending"});
        sb = new StringBuilder(80);
        sb.append("SELECT COUNT(*) FROM ").append("collection").append(" WHERE ").append("status").append(" = '").append("error").append("' OR ").append("status").append(" = '").append("pending").append("'");
        Mct.getInstance().getLog().debug("MctDB", "getItemsToTryCount() B)query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});
        cursor = database.rawQuery(sb.toString(), null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                // COUNT(*) always returns exactly one row, so this adds 0 when no collection row
                // matches.
                count += cursor.getInt(0);
            }
            cursor.close();
        }

        Mct.getInstance().getLog().debug("MctDB", "getItemsToTryCount() count = " + count);
        return count;
    }

    /**
     * Needs a cursor positioned on a row that has every collection column (for example from SELECT
     * *); the modified text is read back with Utils.parseDate, and the inserts write it with
     * Utils.formatDate.
     */
    private static Item itemFromCursor(Cursor cursor) {
        return new Item(cursor.getString(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("localpath")), cursor.getString(cursor.getColumnIndex("mimetype")), cursor.getString(cursor.getColumnIndex("status")), cursor.getLong(cursor.getColumnIndex("length")), Utils.parseDate(cursor.getString(cursor.getColumnIndex("modified"))));
    }

    /**
     * Builds a tally for every category that has rows not marked "na". A category is read from
     * "standard" or "collection" depending on isStandardCategory.
     */
    public final AllTransferableCategories getTallyAllCategories() {
        Mct.getInstance().getLog().debug("MctDB", "getTallyAllCategories() (" + dbHelper.getDatabaseName() + ")");

        AllTransferableCategories result = new AllTransferableCategories();

        TransferableCategory cc;
        // getCategoriesWithApplicableItems concatenates the results from both tables, so a type
        // present in both is tallied twice, once through each branch below.
        for (String category : getCategoriesWithApplicableItems()) {
            Mct.getInstance().getLog().debug("MctDB", "getTallyAllCategories() (" + category + ")");
            if (isStandardCategory(category)) {
                Mct.getInstance().getLog().debug("MctDB", "getApplicableStandardCategoryStats() (" + dbHelper.getDatabaseName() + ")");
                cc = null;

                String query = String.format("SELECT * FROM %s WHERE type = ? AND status <> '%s'", new Object[]{"standard", "na"});
                StringBuilder sb = new StringBuilder(80);
                sb.append("SELECT * FROM ").append("standard").append(" WHERE ").append("type").append(" = ?").append(" AND ").append("status").append(" <> '").append("na").append("'");
                Mct.getInstance().getLog().debug("MctDB", "getApplicableStandardCategoryStats() query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});

                // Only the first matching standard row is read. The fourth constructor argument is
                // length minus progress, for example 500 − 200 = 300, the same expression the
                // media branch computes with SUMs.
                Cursor cursor = database.rawQuery(sb.toString(), new String[]{category});
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        long sumSize = cursor.getLong(cursor.getColumnIndex("length"));
                        long sumRemaining = cursor.getLong(cursor.getColumnIndex("progress"));
                        int count = cursor.getInt(cursor.getColumnIndex("count"));
                        cc = new TransferableCategory(category, count, sumSize, sumSize - sumRemaining);
                        // When progress has reached length, the whole count is recorded as
                        // transferred files; otherwise the transferred count is left as
                        // TransferableCategory sets it.
                        if (sumSize == sumRemaining) {
                            cc.setTransferredFiles(count);
                        }
                    }
                    cursor.close();
                }
                Mct.getInstance().getLog().debug("MctDB", "getApplicableStandardCategoryStats() result=%s", new Object[]{cc.toString()});
                result.add(cc);
            } else {
                Mct.getInstance().getLog().debug("MctDB", "getApplicableMediaCategoryStats() (" + dbHelper.getDatabaseName() + ")");
                cc = null;

                // For the category's non-na rows, this returns the row count, the total length,
                // and the total length minus total progress, in that order.
                String query = String.format("SELECT COUNT(*), SUM(length), SUM(length) - SUM(progress) FROM collection WHERE type = ? AND status <> '%s'", new Object[]{"na"});
                StringBuilder sb = new StringBuilder(140);
                sb.append("SELECT COUNT(*), SUM(").append("length").append("), SUM").append('(').append("length").append(')').append(" - SUM").append('(').append("progress").append(')').append(" FROM ").append("collection").append(" WHERE ").append("type").append(" = ?").append(" AND ").append("status").append(" <> '").append("na").append("'");

                Mct.getInstance().getLog().debug("MctDB", "getApplicableMediaCategoryStats() A)query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});

                Cursor cursor = database.rawQuery(sb.toString(), new String[]{category});
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        cc = new TransferableCategory(category, cursor.getInt(0), cursor.getLong(1), cursor.getLong(2));
                    }
                    cursor.close();
                }

                // Transferred and error rows both count as transferred files: 10 rows with 6
                // transferred and 1 error give 7.
                if (cc != null) {
                    query = String.format("SELECT COUNT(*) FROM collection WHERE type = ? AND (status = '%s' OR status = '%s')", new Object[]{"transferred", "error"});
                    sb = new StringBuilder(140);
                    sb.append("SELECT COUNT(*) FROM ").append("collection").append(" WHERE ").append("type").append(" = ?").append(" AND (").append("status").append(" = '").append("transferred").append("' OR ").append("status").append(" = '").append("error").append("')");

                    Mct.getInstance().getLog().debug("MctDB", "getApplicableMediaCategoryStats() B)query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});

                    cursor = database.rawQuery(sb.toString(), new String[]{category});
                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            cc.setTransferredFiles(cursor.getInt(0));
                        }
                        cursor.close();
                    }
                }

                Mct.getInstance().getLog().debug("MctDB", "getApplicableMediaCategoryStats() result=%s", new Object[]{cc.toString()});
                result.add(cc);
            }
        }
        Mct.getInstance().getLog().debug("MctDB", "getTallyAllCategories() result=%s", new Object[]{result.toString()});
        return result;
    }

    /**
     * Standard types come first, then collection types; DISTINCT applies within each table only,
     * and rows marked na are ignored in both.
     */
    private List<String> getCategoriesWithApplicableItems() {
        Mct.getInstance().getLog().debug("MctDB", "getCategoriesWithApplicableItems() (" + dbHelper.getDatabaseName() + ")");

        List<String> categories = new ArrayList();

        String[] tables = {"standard", "collection"};

        for (int j = 0; j < 2; j++) {
            String query = String.format("SELECT distinct type from %s WHERE status <> '%s'", new Object[]{tables[j], "na"});
            StringBuilder sb = new StringBuilder(60);
            sb.append("SELECT DISTINCT ").append("type").append(" FROM ").append(tables[j]).append(" WHERE ").append("status").append(" <> '").append("na").append("'");

            Mct.getInstance().getLog().debug("MctDB", "getCategoriesWithApplicableItems() query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});

            Cursor cursor = database.rawQuery(sb.toString(), null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    categories.add(cursor.getString(0));
                }
                cursor.close();
            }
        }
        return categories;
    }

    /**
     * Builds an ItemCollection from "collection" rows plus every matching "standard" row as its
     * item table, under the shared lock. With no path, the type argument is matched against the
     * status column, and null or empty reads every row. With a path, only files directly inside
     * that folder are read, and its subfolders are recorded separately.
     */
    public final ItemCollection getItemCollection(String path, String type) {
        Mct.getInstance().getLog().debug("MctDB", "getItemCollection() (" + dbHelper.getDatabaseName() + ")");

        ItemCollection c = new ItemCollection();
        String[] args = null;
        try {
            acquireLock(20);
            String selectColumns = "*";
            String selectStatement = null;
            if (TextUtils.isEmpty(path)) {
                if (!TextUtils.isEmpty(type)) {
                    selectStatement = "" + "status" + "=?";
                    args = new String[]{type};
                }
            } else {
                // Normalises the folder to a leading and a trailing slash: "DCIM" becomes
                // "/DCIM/".
                String formatPath = path;
                if (!formatPath.startsWith("/")) {
                    formatPath = "/" + formatPath;
                }
                if (!formatPath.endsWith("/")) {
                    formatPath = formatPath + '/';
                }
                StringBuilder s = new StringBuilder();
                // Escapes the LIKE wildcards so folder names match literally: "/a_b/" becomes
                // "/a\_b/", which the escape '\' clause below honours.
                String escaped = formatPath.replace("\\", "\\\\").replace("_", "\\_").replace("%", "\\%");
                if (!formatPath.equals(escaped)) {
                    Mct.getInstance().getLog().debug("MctDB", "escapeForLike: %s => %s", new Object[]{formatPath, escaped});
                }
                args = new String[]{s.append(escaped).append('%').toString()};
                // numSl counts the slashes in the folder path: "/DCIM/" has 2.
                int numSl = formatPath.length() - formatPath.replace("/", "").length();
                String numSLStr = String.valueOf(numSl);
                // Subfolders are found among rows with one more slash than the folder itself, that
                // is 3 for "/DCIM/".
                addSubfolders(c, args[0], numSl + 1);

                selectColumns = selectColumns + ",(length(serverpath) - length(replace(serverpath, '/', ''))) as numsl";
                // "/DCIM/a.jpg" has 2 slashes and matches; "/DCIM/Camera/b.jpg" has 3, so it is
                // left to addSubfolders.
                selectStatement = "serverpath LIKE ? escape '\\'"
                        + " AND " + "numsl" + "=" + numSLStr;
            }
            String query;
            if (selectStatement == null) {
                query = String.format("select %s from %s", new Object[]{selectColumns, "collection"});
            } else {
                query = String.format("select %s from %s where %s", new Object[]{selectColumns, "collection", selectStatement});
            }
            Mct.getInstance().getLog().debug("MctDB", "getItemCollection() query=%s", new Object[]{query});
            Cursor cursor = database.rawQuery(query, args);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Item item = itemFromCursor(cursor);
                    c.addItem(item, cursor.getString(cursor.getColumnIndex("type")));
                }
                cursor.close();
            }

            // The same type value reaches getStandardItems, so the status filter applies to
            // standard rows as well; path has no effect on them.
            Map items = getStandardItems(type);


            c.getItemTable().putAll(items);
        } catch (Exception e) {
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }

        return c;
    }

    /**
     * Returns the first collection row with the given id, or null when there is none.
     */
    public final Item getItem(String id) {
        Mct.getInstance().getLog().debug("MctDB", "getItem() (" + dbHelper.getDatabaseName() + ")");
        Item item = null;

        String query = String.format("SELECT * FROM collection WHERE %s = ?", new Object[]{"id"});
        StringBuilder sb = new StringBuilder(60);
        sb.append("SELECT * FROM ").append("collection").append(" WHERE ").append("id").append(" = ?");

        Mct.getInstance().getLog().debug("MctDB", "getItem() query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});

        Cursor cursor = database.rawQuery(sb.toString(), new String[]{id});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                item = itemFromCursor(cursor);
            }
            cursor.close();
        }
        return item;
    }

    /**
     * Looks up a standard row by its type and returns null when there is none. Only
     * mms.sync.attachments uses the six-argument Item constructor, which also passes serverpath.
     */
    public final Item getStandardItem(String key) {
        Mct.getInstance().getLog().debug("MctDB", "getStandardItem() (" + dbHelper.getDatabaseName() + ")");

        Item item = null;

        String query = String.format("SELECT * FROM standard WHERE %s = ?", new Object[]{"type"});
        StringBuilder sb = new StringBuilder(60);
        sb.append("SELECT * FROM ").append("standard").append(" WHERE ").append("type").append(" = ?");

        Mct.getInstance().getLog().debug("MctDB", "getStandardItem() query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});

        Cursor cursor = database.rawQuery(sb.toString(), new String[]{key});
        if (cursor != null) {
            cursor.moveToFirst();
            // getCount guards the column reads, since moveToFirst leaves no row to read on an
            // empty result.
            if (cursor.getCount() > 0) {
                if (key.equals("mms.sync.attachments")) {
                    item = new Item(key, cursor.getString(cursor.getColumnIndex("serverpath")), cursor.getString(cursor.getColumnIndex("localpath")), cursor.getString(cursor.getColumnIndex("status")), cursor.getLong(cursor.getColumnIndex("length")), cursor.getInt(cursor.getColumnIndex("count")));
                } else {
                    item = new Item(key, cursor.getString(cursor.getColumnIndex("localpath")), cursor.getString(cursor.getColumnIndex("status")), cursor.getLong(cursor.getColumnIndex("length")), cursor.getInt(cursor.getColumnIndex("count")));
                }
            }
            cursor.close();
        }
        return item;
    }

    /**
     * Returns standard rows keyed by their type, optionally filtered by status. If a type occurs
     * in two rows, the row read last wins.
     */
    public final Map<String, Item> getStandardItems(String type) {
        Mct.getInstance().getLog().debug("MctDB", "getStandardItems() (" + dbHelper.getDatabaseName() + ")");

        Map<String, Item> result = new HashMap();

        String query = "SELECT * FROM standard";
        String[] args = null;
        if (!TextUtils.isEmpty(type)) {
            query = "SELECT * FROM standard WHERE status = ?";
            args = new String[]{type};
        }
        StringBuilder sb = new StringBuilder(60);
        sb.append("SELECT * FROM ").append("standard");
        if (!TextUtils.isEmpty(type)) {
            sb.append(" WHERE ").append("status").append(" = ?");
        }
        Mct.getInstance().getLog().debug("MctDB", "getStandardItems() query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});

        Cursor cursor = database.rawQuery(sb.toString(), args);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String key = cursor.getString(cursor.getColumnIndex("type"));
                Item item = new Item(key, cursor.getString(cursor.getColumnIndex("serverpath")), cursor.getString(cursor.getColumnIndex("localpath")), cursor.getString(cursor.getColumnIndex("status")), cursor.getLong(cursor.getColumnIndex("length")), cursor.getInt(cursor.getColumnIndex("count")));
                result.put(key, item);
            }
            cursor.close();
        }

        // This loop only logs; the ItemInfo wrappers it creates are discarded.
        for (Map.Entry entry : result.entrySet()) {
            String key = (String) entry.getKey();
            ItemInfo info = new ItemInfo((Item) entry.getValue(), key);
            Mct.getInstance().getLog().debug("MctDB", "getStandardItems() type=%s  num=%d  status=%s", new Object[]{key, Integer.valueOf(info.getItem().getCount()), info.getItem().getStatus()});
        }
        return result;
    }


    /**
     * Puts the distinct folder prefix of each matching row into the collection's additional
     * values, as keys with empty values. path is the escaped LIKE pattern, and numSl is the slash
     * count the rows must have.
     */
    private void addSubfolders(ItemCollection items, String path, int numSl) {
        Mct.getInstance().getLog().debug("MctDB", "getSubfolders() (" + dbHelper.getDatabaseName() + ")");
        Cursor cursor;
        Map<String, String> folders = items.getAdditional().getValues();

        String statement = "serverpath LIKE ? escape '\\'" + " AND " + "numsl" + "=" + String.valueOf(numSl);
        String[] args = {path};
        // rtrim with the path's own non-slash characters strips from the right up to the last
        // slash, so "/DCIM/Camera/b.jpg" yields "/DCIM/Camera/". numsl counts slashes for the
        // filter.
        String columns = "distinct rtrim(serverpath, replace(serverpath, '/', '' ) ) as subfolder, (length(serverpath) - length(replace(serverpath, '/', ''))) as numsl";
        String query = String.format("select %s from collection where %s", new Object[]{columns, statement});
        StringBuilder sb = new StringBuilder(220);
        sb.append("SELECT ").append("distinct rtrim(serverpath, replace(serverpath, '/', '' ) ) as subfolder, (length(serverpath) - length(replace(serverpath, '/', ''))) as numsl").append(" FROM ").append("collection").append(" WHERE ").append(statement);
        Mct.getInstance().getLog().debug("MctDB", "getSubfolders() query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});

        cursor = database.rawQuery(sb.toString(), args);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String subfolder = cursor.getString(0);
                    folders.put(subfolder, "");
                }
            } finally {
                try {
                    // A failure while closing is ignored, so folders already added are kept.
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Maps a file name's extension to a MIME type through the platform MimeTypeMap: "a.jpg" gives
     * "image/jpeg", and an unknown extension gives null.
     */
    public static String getMimeTypeFromUrl(String url) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        return ext != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) : null;
    }

    /**
     * Inserts one pending collection row for an OTG object. The id is the object handle, and both
     * path columns get the base path plus name with one leading slash removed.
     */
    private boolean insertPendingOtgItem(OTGMtpObjectInfo item, String type) {
        Mct.getInstance().getLog().debug("MctDB", "insertPendingItem() (" + item.getObjectInfo().getName() + ") id=" + item.getObjectInfo().getObjectHandle() + " type=" + type);

        String path = item.getBasePath() + item.getObjectInfo().getName();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        ContentValues con = new ContentValues();
        con.put("id", String.valueOf(item.getObjectInfo().getObjectHandle()));
        con.put("type", type);
        con.put("status", "pending");
        con.put("mimetype", getMimeTypeFromUrl(item.getObjectInfo().getName()));
        con.put("serverpath", path);
        con.put("localpath", path);

        Long fileSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileSize = item.getObjectInfo().getCompressedSizeLong();
            Mct.getInstance().getLog().debug("MctDB", "insertPendingItem() (" + item.getObjectInfo().getName() + ") ANDROID-N size returned=" + fileSize);
        } else {
            int result = 2147483647;
            try {
                result = item.getObjectInfo().getCompressedSize();
                Mct.getInstance().getLog().debug("MctDB", "insertPendingItem() (" + item.getObjectInfo().getName() + ") size returned=" + result);
                // A negative int size, such as -1, is replaced by Integer.MAX_VALUE, so length is
                // never stored as negative on this path.
                if (result < 0) {
                    result = Integer.MAX_VALUE;
                    Mct.getInstance().getLog().debug("MctDB", "insertPendingItem() (" + item.getObjectInfo().getName() + ") size adjusted=" + result);
                }
            } catch (IllegalStateException e) {
                result = Integer.MAX_VALUE;
                Mct.getInstance().getLog().debug("MctDB", "insertPendingItem() (" + item.getObjectInfo().getName() + ") failed size=" + result);
            }
            fileSize = (long) result;
        }

        Mct.getInstance().getLog().debug("MctDB", "insertPendingItem() (" + item.getObjectInfo().getName() + ") id=" + item.getObjectInfo().getObjectHandle() + " type=" + type + " size=" + fileSize);

        con.put("length", fileSize);
        con.put("progress", Integer.valueOf(0));
        // Stores the object's date through Date and Utils.formatDate, the same formatting that the
        // modified cutoffs in filterCategories and setCategoryStatus use.
        con.put("modified", Utils.formatDate(new java.util.Date(item.getObjectInfo().getDateModified())));
        // True only when the new row id is exactly 1.
        return 1L == database.insert("collection", null, con);
    }

    /**
     * serverpath gets the item's local path and localpath gets its path. getContentValues stores
     * these the other way round, so the values set here replace those.
     */
    public final boolean insertPendingItem(Item item, String type) {
        Mct.getInstance().getLog().debug("MctDB", "insertPendingItem() (" + dbHelper.getDatabaseName() + ") id=" + item.getId() + " type=" + type);
        ContentValues con = getContentValues(item, type);
        con.put("id", item.getId());
        con.put("type", type);
        con.put("status", "pending");
        con.put("mimetype", item.getMimeType());
        con.put("serverpath", item.getLocalPath());
        con.put("localpath", item.getPath());

        con.put("length", Long.valueOf(item.getSize()));
        con.put("progress", Integer.valueOf(0));
        con.put("modified", Utils.formatDate(item.getModified()));
        long result = database.insert("collection", null, con);

        // Unlike the other inserts, any successful insert returns true; only a -1 failure returns
        // false.
        return -1L != result;
    }

    /**
     * Builds the base collection row: the status is copied from the item and progress starts at 0.
     * Callers then override keys, because ContentValues.put replaces the earlier value for a key.
     */
    private ContentValues getContentValues(Item item, String type) {
        Mct.getInstance().getLog().debug("MctDB", "getContentValues() (" + dbHelper.getDatabaseName() + ")");

        ContentValues con = new ContentValues();
        con.put("id", item.getId());
        con.put("type", type);
        con.put("status", item.getStatus());

        con.put("mimetype", item.getMimeType());
        con.put("serverpath", item.getPath());
        con.put("localpath", item.getPath());

        con.put("length", Long.valueOf(item.getSize()));
        con.put("progress", Integer.valueOf(0));
        con.put("modified", Utils.formatDate(item.getModified()));
        return con;
    }

    /**
     * Empties "standard" and then "standardwl". A failure on "standardwl", such as the table being
     * absent, is logged and ignored, while a failure on "standard" propagates to the caller.
     */
    private void clearStandardItems() {
        Mct.getInstance().getLog().debug("MctDB", "clearStandardItems() (" + dbHelper.getDatabaseName() + ")");
        database.execSQL("DELETE from standard");
        try {
            database.execSQL("DELETE from standardwl");
        } catch (Exception e) {
            Mct.getInstance().getLog().debug("MctDB", "clearStandardItems() (" + dbHelper.getDatabaseName() + ") : standardwl does not exits.");
        }
    }

    /**
     * Empties "collection" and both standard tables, leaving "nearbyrec" untouched; there is no
     * transaction or lock, so a failure partway through leaves the earlier deletes in place.
     */
    public final void clear() {
        Mct.getInstance().getLog().debug("MctDB", "clear() (" + dbHelper.getDatabaseName() + ")");

        database.execSQL("DELETE from collection");
        clearStandardItems();
    }

    /**
     * Returns one ItemCategory per non-na standard row, followed by one per collection type. A
     * standard row with 40 files and size S gives (40, 40, 0, S, S) when its status is
     * transferred, and (40, 0, 40, S, 0) otherwise.
     */
    public final List<ItemCategory> getItemCategories() {
        Mct.getInstance().getLog().debug("MctDB", "getItemCategories() (" + dbHelper.getDatabaseName() + ")");

        List<ItemCategory> result = new ArrayList();

        String sql = String.format("SELECT * FROM standard WHERE status != '%s'", new Object[]{"na"});
        StringBuilder sb = new StringBuilder(60);
        sb.append("SELECT * FROM ").append("standard").append(" WHERE ").append("status").append(" != '").append("na").append("'");
        Mct.getInstance().getLog().debug("MctDB", "getItemCategories() A)query=%s (%s), identical=%b", new Object[]{sql, sb.toString(), Boolean.valueOf(sql.equalsIgnoreCase(sb.toString()))});

        Cursor cursor = database.rawQuery(sb.toString(), null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String category = cursor.getString(cursor.getColumnIndex("type"));
                int files = cursor.getInt(cursor.getColumnIndex("count"));
                long sumOfSize = cursor.getLong(cursor.getColumnIndex("length"));

                String status = cursor.getString(cursor.getColumnIndex("status"));
                boolean isTransferred = status.equalsIgnoreCase("transferred");
                Mct.getInstance().getLog().debug("MctDB", "type=%s, files=%d, length=%d, status=%s", new Object[]{category, Integer.valueOf(files), Long.valueOf(sumOfSize), status});
                // The ternaries put all files into one of the two count slots, and the size into
                // the last slot only when the row is transferred.
                result.add(new ItemCategory(category, files, isTransferred ? files : 0, isTransferred ? 0 : files, sumOfSize, isTransferred ? sumOfSize : 0L));
            }
            cursor.close();
        }

        sql = String.format("SELECT type, COUNT(*), SUM(length), SUM(progress) FROM collection WHERE status != '%s' GROUP BY type", new Object[]{"na"});
        sb = new StringBuilder(120);
        sb.append("SELECT ").append("type").append(", COUNT(*), SUM(").append("length").append("), SUM(").append("progress").append(") FROM ").append("collection").append(" WHERE ").append("status").append(" != '").append("na").append("' GROUP BY ").append("type");
        Mct.getInstance().getLog().debug("MctDB", "getItemCategories() B)query=%s (%s), identical=%b", new Object[]{sql, sb.toString(), Boolean.valueOf(sql.equalsIgnoreCase(sb.toString()))});

        cursor = database.rawQuery(sb.toString(), null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String category = cursor.getString(0);
                // Transferred and error counts come from two extra queries per type, run while the
                // grouped cursor is still open; the last argument is the sum of progress.
                result.add(new ItemCategory(category, cursor.getInt(1), getItemCategoryCount(category, "transferred"), getItemCategoryCount(category, "error"), cursor.getLong(2), cursor.getLong(3)));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Same as the first half of getItemCategories, but for "standardwl". Any error, such as the
     * table not existing, is logged and returns what has been collected so far.
     */
    public final List<ItemCategory> getItemCategoriesWL() {
        Mct.getInstance().getLog().debug("MctDB", "getItemCategoriesWL() (" + dbHelper.getDatabaseName() + ")");

        List<ItemCategory> result = new ArrayList();

        String sql = String.format("SELECT * FROM standardwl WHERE status != '%s'", new Object[]{"na"});
        StringBuilder sb = new StringBuilder(60);
        sb.append("SELECT * FROM ").append("standardwl").append(" WHERE ").append("status").append(" != '").append("na").append("'");
        try {
            Mct.getInstance().getLog().debug("MctDB", "getItemCategoriesWL() A)query=%s (%s), identical=%b", new Object[]{sql, sb.toString(), Boolean.valueOf(sql.equalsIgnoreCase(sb.toString()))});

            Cursor cursor = database.rawQuery(sb.toString(), null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String category = cursor.getString(cursor.getColumnIndex("type"));
                    int files = cursor.getInt(cursor.getColumnIndex("count"));
                    long sumOfSize = cursor.getLong(cursor.getColumnIndex("length"));

                    String status = cursor.getString(cursor.getColumnIndex("status"));
                    boolean isTransferred = status.equalsIgnoreCase("transferred");
                    Mct.getInstance().getLog().debug("MctDB", "type=%s, files=%d, length=%d, status=%s", new Object[]{category, Integer.valueOf(files), Long.valueOf(sumOfSize), status});
                    result.add(new ItemCategory(category, files, isTransferred ? files : 0, isTransferred ? 0 : files, sumOfSize, isTransferred ? sumOfSize : 0L));
                }
                cursor.close();
            }
        } catch (Exception e) {
            Mct.getInstance().getLog().debug("MctDB", "getItemCategoriesWL()", e, new Object[0]);
        }
        return result;
    }

    /**
     * Counts collection rows with the exact type and status; it returns 0 when the cursor is null
     * or empty.
     */
    private int getItemCategoryCount(String category, String status) {
        Mct.getInstance().getLog().debug("MctDB", "getItemCategoryCount() (" + dbHelper.getDatabaseName() + ")");
        int num = 0;

        String query = "SELECT Count(*) FROM collection WHERE type = ? AND status = ?";
        StringBuilder sb = new StringBuilder(60);
        sb.append("SELECT Count(*) FROM ").append("collection").append(" WHERE ").append("type").append(" = ?").append(" AND ").append("status").append(" = ?");
        Mct.getInstance().getLog().debug("MctDB", "getItemCategoryCount() query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});

        Cursor cursor = database.rawQuery(sb.toString(), new String[]{category, status});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                num = cursor.getInt(0);
            }
            cursor.close();
        }
        return num;
    }

    /**
     * Changes the status of every row in both tables that has the given status. Example:
     * setAllStatus("error", "pending") re-queues all failures.
     */
    private void setAllStatus(String status, String newStatus) {
        Mct.getInstance().getLog().debug("MctDB", "setAllStatus() (" + dbHelper.getDatabaseName() + ")");

        String[] tables = {"standard", "collection"};

        String ddl;
        for (int i = 0; i < 2; i++) {
            // Only the table name is formatted into the SQL; both status values are bound as
            // arguments.
            ddl = String.format("UPDATE %s set %s = ? WHERE %s = ?", new Object[]{tables[i], "status", "status"});

            database.execSQL(ddl, new Object[]{newStatus, status});
        }
    }

    /**
     * Standard categories are updated by matching the type column against the item's id, and
     * collection categories by matching the id column.
     */
    public final void setItemTransferred(String category, Item item) {
        Mct.getInstance().getLog().debug("MctDB", "setItemTransferred() (" + dbHelper.getDatabaseName() + ") category = " + category);
        if (isStandardCategory(category)) {
            updateStandardItem(item, true);
        } else {
            updateCollectionItem(item, true);
        }
    }

    /**
     * With retry true, the update helpers set status to error; collection progress becomes 0,
     * while standard progress becomes the item size. With retry false, only the status is set to
     * error and progress is left as it was.
     */
    public final void setItemFailed(String category, Item item, boolean retry) {
        Mct.getInstance().getLog().debug("MctDB", "setItemFailed() (" + dbHelper.getDatabaseName() + ") category = " + category);
        if (isStandardCategory(category)) {
            if (retry) {
                updateStandardItem(item, false);
            } else {
                Mct.getInstance().getLog().debug("MctDB", "setStandardItemFailedForRetry() (" + dbHelper.getDatabaseName() + ")");
                String query = String.format("UPDATE standard set status = '%s' WHERE type = ?", new Object[]{"error"});
                StringBuilder sb = new StringBuilder(100);
                sb.append("UPDATE ").append("standard").append(" SET ").append("status").append(" = '").append("error").append("' WHERE ").append("type").append(" = ?");
                Mct.getInstance().getLog().debug("MctDB", "setStandardItemFailedForRetry() query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});
                // Matches the standard row whose type equals the item's id.
                database.execSQL(sb.toString(), new Object[]{item.getId()});
            }
        } else if (retry) {
            updateCollectionItem(item, false);
        } else {
            Mct.getInstance().getLog().debug("MctDB", "setItemFailedForRetry() (" + dbHelper.getDatabaseName() + ")");
            String query = String.format("UPDATE collection set status = '%s' WHERE id = ?", new Object[]{"error"});
            StringBuilder sb = new StringBuilder(100);
            sb.append("UPDATE ").append("collection").append(" SET ").append("status").append(" = '").append("error").append("' WHERE ").append("id").append(" = ?");
            Mct.getInstance().getLog().debug("MctDB", "setItemFailedForRetry() query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});
            database.execSQL(sb.toString(), new Object[]{item.getId()});
        }
    }

    /**
     * Success sets status to transferred and progress to the item size; failure sets error and
     * progress 0. A 2048-byte item therefore ends with progress 2048 or 0.
     */
    private void updateCollectionItem(Item item, boolean success) {
        Mct.getInstance().getLog().debug("MctDB", "setItemTransferred() (" + dbHelper.getDatabaseName() + ")");

        // The logged format always shows the item size, while the executed text uses 0 on failure,
        // so the logged identical flag is false for failures.
        String query = String.format("UPDATE collection set status = '%s', progress = %d WHERE id = ?", new Object[]{success ? "transferred" : "error", Long.valueOf(item.getSize())});
        StringBuilder sb = new StringBuilder(100);
        // The progress number is spliced into the SQL text as a long literal; only the id is
        // bound.
        sb.append("UPDATE ").append("collection").append(" SET ").append("status").append(" = '").append(success ? "transferred" : "error").append("', ").append("progress").append(" = ").append(success ? item.getSize() : 0L).append(" WHERE ").append("id").append(" = ?");
        Mct.getInstance().getLog().debug("MctDB", "setItemTransferred() query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});
        database.execSQL(sb.toString(), new Object[]{item.getId()});
    }

    /**
     * Sets status from success and always sets progress to the item size, even for error, on the
     * standard row whose type equals the item's id.
     */
    private void updateStandardItem(Item item, boolean success) {
        Mct.getInstance().getLog().debug("MctDB", "setStandardItemTransferred() (" + dbHelper.getDatabaseName() + ")");

        String query = String.format("UPDATE standard set status = '%s', progress = %d WHERE type = ?", new Object[]{success ? "transferred" : "error", Long.valueOf(item.getSize())});
        StringBuilder sb = new StringBuilder(100);
        sb.append("UPDATE ").append("standard").append(" SET ").append("status").append(" = '").append(success ? "transferred" : "error").append("', ").append("progress").append(" = ").append(item.getSize()).append(" WHERE ").append("type").append(" = ?");
        Mct.getInstance().getLog().debug("MctDB", "setStandardItemTransferred() query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});
        database.execSQL(sb.toString(), new Object[]{item.getId()});
    }

    /**
     * Takes the first pending collection row ordered by type, then by ascending length. Within the
     * alphabetically first pending type, such as document.sync ahead of photos.sync, the smallest
     * file comes first. Returns null when nothing is pending.
     */
    public final ItemInfo getNextPendingItem() {
        Mct.getInstance().getLog().debug("MctDB", "getNextPendingItem() (" + dbHelper.getDatabaseName() + ")");
        ItemInfo info = null;

        String query = String.format("SELECT * from collection where status = 'pending' ORDER by type, length LIMIT 1", new Object[0]);
        StringBuilder sb = new StringBuilder(90);
        sb.append("SELECT * FROM ").append("collection").append(" WHERE ").append("status").append(" = '").append("pending").append("' ORDER by ").append("type").append(", length LIMIT 1");
        Mct.getInstance().getLog().debug("MctDB", "getNextPendingItem() query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});

        Cursor cursor = database.rawQuery(sb.toString(), null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                // Only id, serverpath and length come from the row; the other arguments are empty
                // strings and null.
                Item item = new Item(cursor.getString(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("serverpath")), "", "", cursor.getLong(cursor.getColumnIndex("length")), null);

                info = new ItemInfo(item, cursor.getString(cursor.getColumnIndex("type")));
            }
            cursor.close();
        }
        return info;
    }

    /**
     * There is no ORDER BY, so which pending row comes back is whatever SQLite returns first;
     * callers should not rely on any order.
     */
    public final ItemInfo getPendingItem() {
        Mct.getInstance().getLog().debug("MctDB", "getPendingItem() (" + dbHelper.getDatabaseName() + ")");
        ItemInfo info = null;
        String query = String.format("SELECT * from collection where status = 'pending' LIMIT 1", new Object[0]);
        StringBuilder sb = new StringBuilder(90);
        sb.append("SELECT * FROM ").append("collection").append(" WHERE ").append("status").append(" = '").append("pending").append("' LIMIT 1");
        Mct.getInstance().getLog().debug("MctDB", "getPendingItem() query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});

        Cursor cursor = database.rawQuery(sb.toString(), null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                Item item = new Item(cursor.getString(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("serverpath")), "", "", cursor.getLong(cursor.getColumnIndex("length")), null);

                info = new ItemInfo(item, cursor.getString(cursor.getColumnIndex("type")));
            }
            cursor.close();
        }
        return info;
    }

    /**
     * Same as getPendingItem, but also fills the local path.
     */
    public final ItemInfo getPendingItemWithLocalPath() {
        Mct.getInstance().getLog().debug("MctDB", "getPendingItem() (" + dbHelper.getDatabaseName() + ")");
        ItemInfo info = null;
        String query = String.format("SELECT * from collection where status = 'pending' LIMIT 1", new Object[0]);
        StringBuilder sb = new StringBuilder(90);
        sb.append("SELECT * FROM ").append("collection").append(" WHERE ").append("status").append(" = '").append("pending").append("' LIMIT 1");
        Mct.getInstance().getLog().debug("MctDB", "getPendingItem() query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});

        Cursor cursor = database.rawQuery(sb.toString(), null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                // The int 0 selects the six-argument constructor that getStandardItem uses for mms
                // attachments, rather than the one getPendingItem calls with null.
                Item item = new Item(cursor.getString(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("serverpath")), cursor.getString(cursor.getColumnIndex("localpath")), "", cursor.getLong(cursor.getColumnIndex("length")), 0);

                info = new ItemInfo(item, cursor.getString(cursor.getColumnIndex("type")));
            }
            cursor.close();
        }
        return info;
    }

    /**
     * Same ordering as getNextPendingItem, but also fills the local path.
     */
    public final ItemInfo getNextPendingItemWithLocalPath() {
        Mct.getInstance().getLog().debug("MctDB", "getNextPendingItem() (" + dbHelper.getDatabaseName() + ")");
        ItemInfo info = null;
        String query = String.format("SELECT * from collection where status = 'pending' ORDER by type, length LIMIT 1", new Object[0]);
        StringBuilder sb = new StringBuilder(90);
        sb.append("SELECT * FROM ").append("collection").append(" WHERE ").append("status").append(" = '").append("pending").append("' ORDER by ").append("type").append(", length LIMIT 1");
        Mct.getInstance().getLog().debug("MctDB", "getNextPendingItem() query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});

        Cursor cursor = database.rawQuery(sb.toString(), null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                Item item = new Item(cursor.getString(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("serverpath")), cursor.getString(cursor.getColumnIndex("localpath")), "", cursor.getLong(cursor.getColumnIndex("length")), 0);

                info = new ItemInfo(item, cursor.getString(cursor.getColumnIndex("type")));
            }
            cursor.close();
        }
        return info;
    }

    /**
     * Calls filterCategories first, so it writes before it reads: every non-transferred row is
     * reset to pending, and the timespan cut is applied. Pending rows per type give the count,
     * total length and length minus progress. Transferred rows then add a transferred-file count,
     * and a type that has only transferred rows appears only when isDelta is true.
     */
    public final List<TransferableCategory> getCategories(int timespan, boolean isDelta) {
        TransferableCategory cc;
        Mct.getInstance().getLog().debug("MctDB", "getCategories() (" + dbHelper.getDatabaseName() + ")");
        filterCategories(timespan);

        String query = "SELECT type, COUNT(*), SUM(length), SUM(length) - SUM(progress) FROM collection WHERE status = 'pending' GROUP BY type";

        StringBuilder sb = new StringBuilder(120);
        sb.append("SELECT ").append("type").append(", COUNT(*), SUM(").append("length").append("), SUM").append('(').append("length").append(')').append(" - SUM").append('(').append("progress").append(')').append(" FROM ").append("collection").append(" WHERE ").append("status").append(" = '").append("pending").append("' GROUP BY ").append("type");
        Mct.getInstance().getLog().debug("MctDB", "getCategories() A)query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});

        Map<String, TransferableCategory> items = new HashMap();

        Cursor cursor = database.rawQuery(sb.toString(), null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                cc = new TransferableCategory(cursor.getString(0), cursor.getInt(1), cursor.getLong(2), cursor.getLong(3));

                items.put(cc.getName(), cc);
            }
            cursor.close();
        }

        query = "SELECT type, COUNT(*), SUM(length) FROM collection WHERE status = 'transferred' GROUP BY type";

        sb = new StringBuilder(100);
        sb.append("SELECT ").append("type").append(", COUNT(*), SUM(").append("length").append(") FROM ").append("collection").append(" WHERE ").append("status").append(" = '").append("transferred").append("' GROUP BY ").append("type");

        Mct.getInstance().getLog().debug("MctDB", "getCategories() B)query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});

        cursor = database.rawQuery(sb.toString(), null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String category = cursor.getString(0);
                if (items.containsKey(category)) {
                    items.get(category).setTransferredFiles(cursor.getInt(1));
                } else if (isDelta) {
                    cc = new TransferableCategory(category, 0, cursor.getLong(2), 0L);
                    cc.setTransferredFiles(cursor.getInt(1));
                    items.put(cc.getName(), cc);
                }
            }
            cursor.close();
        }
        return new ArrayList(items.values());
    }

    /**
     * Every non-transferred collection row becomes pending, which clears earlier na and error
     * marks. When timespan is greater than 0, rows modified before now minus timespan days are
     * then marked na.
     */
    private void filterCategories(int timespan) {
        Mct.getInstance().getLog().debug("MctDB", "filterCategories() (" + dbHelper.getDatabaseName() + ")");

        String query = "UPDATE collection SET status = 'pending' where status <> 'transferred'";
        StringBuilder sb = new StringBuilder(80);
        sb.append("UPDATE ").append("collection").append(" SET ").append("status").append(" = '").append("pending").append("' WHERE ").append("status").append(" <> '").append("transferred").append("'");

        Mct.getInstance().getLog().debug("MctDB", "filterCategories() A)query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});

        database.execSQL(sb.toString());
        if (timespan > 0) {
            Calendar cal = GregorianCalendar.getInstance();
            // Field 6 is Calendar.DAY_OF_YEAR, so a timespan of 30 moves the cutoff back 30 days.
            cal.add(6, timespan * -1);
            String cutoff = Utils.formatDate(cal.getTime());

            // Compares the stored modified text with the cutoff text; both come from
            // Utils.formatDate.
            query = String.format("UPDATE collection SET status = 'na' WHERE status <> 'transferred' AND modified < '%s'", new Object[]{cutoff});

            sb = new StringBuilder(120);
            sb.append("UPDATE ").append("collection").append(" SET ").append("status").append(" = '").append("na").append("' WHERE ").append("status").append(" <> '").append("transferred").append("' AND ").append("modified").append(" < '").append(cutoff).append("'");

            Mct.getInstance().getLog().debug("MctDB", "filterCategories() B)query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});

            database.execSQL(sb.toString());
        }
    }

    /**
     * Error rows in both tables go back to pending with progress 0. Unlike setAllStatus, this also
     * clears progress and runs outside any transaction.
     */
    public final void resetPending() {
        Mct.getInstance().getLog().debug("MctDB", "resetPending() (" + dbHelper.getDatabaseName() + ")");

        String[] tables = {"standard", "collection"};

        for (int i = 0; i < 2; i++) {
            String query = String.format("UPDATE %s set status = '%s', progress = 0 where status = '%s'", new Object[]{tables[i], "pending", "error"});
            StringBuilder sb = new StringBuilder(60);
            sb.append("UPDATE ").append(tables[i]).append(" SET ").append("status").append(" = '").append("pending").append("', ").append("progress").append(" = 0").append(" WHERE ").append("status").append(" = '").append("error").append("'");
            Mct.getInstance().getLog().debug("MctDB", "resetPending() query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});
            database.execSQL(sb.toString());
        }
    }

    public final boolean isStandardCategory(String category) {
        Mct.getInstance().getLog().debug("MctDB", "isStandardCategory() (" + dbHelper.getDatabaseName() + ") type = " + category);
        // An exact, case-sensitive match against eleven names; any other value, including null, is
        // treated as a collection category.
        return "contacts.sync".equals(category) ||
                "contacts.sync.nonTransferrable".equals(category) ||
                "videos.sync.nonTransferrable".equals(category) ||
                "photos.sync.nonTransferrable".equals(category) ||
                "calllogs.sync".equals(category) || "sms.sync"
                .equals(category) || "mms.sync"
                .equals(category) || "messages.sync"
                .equals(category) || "mms.sync.attachments"
                .equals(category) || "settings.sync"
                .equals(category) || "application_shortcuts.sync"
                .equals(category);
    }

    /**
     * Deletes every row of that type from the table that isStandardCategory selects, holding the
     * shared lock only around the delete itself.
     */
    public final void removeCategory(String category) {
        Mct.getInstance().getLog().debug("MctDB", "removeCategory() (" + dbHelper.getDatabaseName() + ")");
        String table = "collection";
        if (isStandardCategory(category)) {
            table = "standard";
        }

        String query = String.format("DELETE FROM %s WHERE type = ?", new Object[]{table});
        StringBuilder sb = new StringBuilder(100);
        sb.append("DELETE FROM ").append(table).append(" WHERE ").append("type").append(" = ?");
        Mct.getInstance().getLog().debug("MctDB", "removeCategory query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});
        acquireLock(20);
        database.execSQL(sb.toString(), new Object[]{category});
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    /**
     * Sets all non-transferred rows of the type to pending when pending is true, and to na
     * otherwise. For a collection category with pending set and timespan greater than 0, older
     * rows then go back to na: with timespan 7, a photo modified ten days ago ends as na.
     */
    public final void setCategoryStatus(String category, boolean pending, int timespan) {
        Mct.getInstance().getLog().debug("MctDB", "setCategoryStatus() (" + dbHelper.getDatabaseName() + ")");

        String status = pending ? "pending" : "na";

        String table = "collection";
        if (isStandardCategory(category)) {
            table = "standard";
        }

        String query = String.format("UPDATE %s set status = '%s' WHERE type = ? AND status <> '%s'", new Object[]{table, status, "transferred"});
        StringBuilder sb = new StringBuilder(100);
        sb.append("UPDATE ").append(table).append(" SET ").append("status").append(" = '").append(status).append("' WHERE ").append("type").append(" = ?").append(" AND ").append("status").append(" <> '").append("transferred").append("'");

        Mct.getInstance().getLog().debug("MctDB", "setCategoryStatus(timespan=%d) query=%s (%s), identical=%b", new Object[]{Integer.valueOf(timespan), query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});

        database.execSQL(sb.toString(), new Object[]{category});
        // Standard categories skip the date cut, so their pending status stands whatever their
        // age.
        if ((pending) && (timespan > 0) && (!isStandardCategory(category))) {
            Mct.getInstance().getLog().debug("MctDB", "postFilterCategory() (" + dbHelper.getDatabaseName() + ")");
            Calendar cal = GregorianCalendar.getInstance();
            cal.add(6, timespan * -1);
            String cutoff = Utils.formatDate(cal.getTime());

            query = "UPDATE collection SET status = 'na' WHERE type = ? AND status <> 'transferred' AND modified < ?";

            sb = new StringBuilder(120);
            sb.append("UPDATE ").append("collection").append(" SET ").append("status").append(" = '").append("na").append("' WHERE ").append("type").append(" = ?").append(" AND ").append("status").append(" <> '").append("transferred").append("' AND ").append("modified").append(" < ?");
            Mct.getInstance().getLog().debug("MctDB", "postFilterCategory() query=%s (%s), identical=%b", new Object[]{query, sb.toString(), Boolean.valueOf(query.equalsIgnoreCase(sb.toString()))});

            database.execSQL(sb.toString(), new Object[]{category, cutoff});
        }
    }

    /**
     * Reads settings.txt from the cache directory and parses it as JSON. A missing file, a read
     * error or invalid JSON returns null.
     */
    public static Settings loadSettings(Context context) {
        Settings settings = null;
        try {
            FileInputStream in = new FileInputStream(new File(context.getCacheDir(), "settings.txt"));
            settings = new Settings(new JSONObject(MinoniaIOUtils.readString(in)));
            in.close();
        } catch (JSONException e) {
        } catch (IOException e) {
        }
        return settings;
    }

    /**
     * Reads the file again on every call; nothing is cached between calls.
     */
    public final Settings getSettings() {
        return loadSettings(context);
    }

    /**
     * Writes the settings JSON to the cache file, then adds a standard row for each non-empty
     * settings list that has none yet. Null settings do nothing, and an IO or JSON error stops
     * before any standard row is added.
     */
    public final void saveSettings(Settings settings) {
        Mct.getInstance().getLog().debug("MctDB", "populate(settings) (" + dbHelper.getDatabaseName() + ")");
        if (settings != null) {
            try {
                FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), "settings.txt"));
                // getBytes uses the platform default charset, which loadSettings relies on when it
                // reads the text back.
                out.write(settings.toJsonObject().toString().getBytes());
                out.flush();
                out.close();

                addStandardItemFor("ringtones", settings.getRingtones());
                addStandardItemFor("bookmarks", settings.getBookmarks());
                addStandardItemFor("userdictionary", settings.getUserDictionary());
                addStandardItemFor("applications", settings.getApplications());
                addStandardItemFor("wallpapers", settings.getWallPapers());
                addStandardItemFor("wifi", settings.getWifis());
            } catch (JSONException e) {
            } catch (IOException e) {
            }
        }
    }

    /**
     * Inserts only when the list is non-empty and getStandardItem finds no row for the key, so
     * repeated saves add no duplicates. The count is the list size, so 12 bookmarks give count 12.
     */
    private void addStandardItemFor(String key, Settings.Listable<?> ls) {
        Mct.getInstance().getLog().debug("MctDB", "addStandardItemFor() (" + dbHelper.getDatabaseName() + ")");

        if ((ls != null) && (!ls.getItems().isEmpty())) {
            if (getStandardItem(key) == null) {
                Item item = new Item(key, "", "pending", 0L, ls.getItems().size());
                insertStandardItem(key, item, false);
            }
        }
    }

    /**
     * Copies a nearby message's fields into one "nearbyrec" row. replace inserts, or first removes
     * an existing row that conflicts on any unique constraint the table defines.
     */
    public final void putMessageRecord(NearbyMessage message) {
        Mct.getInstance().getLog().debug("MctDB", "putMessageRecord() (" + dbHelper.getDatabaseName() + ")");

        ContentValues content = new ContentValues();
        content.put("origin", message.getRole());
        content.put("CT_MESSAGE_COUNTER", Integer.valueOf(message.getInt("CT_MESSAGE_COUNTER")));
        content.put("CT_INITIAL_SSID", message.getString("CT_INITIAL_SSID"));
        content.put("CT_SSID", message.getString("CT_SSID"));
        content.put("CT_INITIAL_IP_ADDRESS", message.getString("CT_INITIAL_IP_ADDRESS"));
        content.put("CT_IP_ADDRESS", message.getString("CT_IP_ADDRESS"));
        int port = message.getInt("CT_INITIAL_PORT");
        // A negative port is omitted, so the column keeps its default instead of storing the
        // negative value.
        if (port >= 0) {
            content.put("CT_INITIAL_PORT", Integer.valueOf(port));
        }
        port = message.getInt("CT_PORT");
        if (port >= 0) {
            content.put("CT_PORT", Integer.valueOf(port));
        }
        // CT_INITIAL_SESSION_ID is filled from the message's CT_INITIAL_SESSION_ID value.
        content.put("CT_INITIAL_SESSION_ID", message.getString("CT_INITIAL_SESSION_ID"));
        content.put("CT_SESSION_ID", message.getString("CT_SESSION_ID"));
        content.put("CT_OTHER_SESSION_ID", message.getString("CT_OTHER_SESSION_ID"));
        // Anything other than a case-insensitive "true", including null, is stored as "false".
        content.put("CT_TRANSFER_PAUSED_STATE", "true".equalsIgnoreCase(message.getString("CT_TRANSFER_PAUSED_STATE")) ? "true" : "false");
        content.put("CT_APPLICATION_STATE", "true".equalsIgnoreCase(message.getString("CT_APPLICATION_STATE")) ? "true" : "false");
        content.put("CT_TRANSFER_TYPE", message.getString("CT_TRANSFER_TYPE"));
        long id = database.replace("nearbyrec", null, content);

        Mct.getInstance().getLog().debug("MctDB", "db.replace(%s) returned %d", new Object[]{message.toString(), Long.valueOf(id)});
    }


    /**
     * Returns an open cursor over the rows whose origin equals role; the caller owns the cursor
     * and must close it.
     */
    public final Cursor getMessageCursor(String role) {
        String query = "SELECT * FROM nearbyrec WHERE origin = ?";
        Mct.getInstance().getLog().debug("MctDB", "getMessageCursor() dbName=%s, sql=%s", new Object[]{dbHelper.getDatabaseName(), query});
        return database.rawQuery(query, new String[]{role});
    }
}
