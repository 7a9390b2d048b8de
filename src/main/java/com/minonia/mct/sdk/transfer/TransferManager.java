/*
 * Restores a chosen set of data categories by mapping each category key to a Runnable that calls
 * one of the abstract sync methods a subclass supplies. restore first marks each requested, known
 * category as "pending", then runs up to four high-priority categories in a fixed order, and then
 * runs the remaining ones in the caller's list order. Progress callbacks wrap the whole run and
 * each category. Statuses are written to SharedPreferences only after initPreferences has supplied
 * them; before that, saveStatus does nothing.
 */
package com.minonia.mct.sdk.transfer;

import android.content.SharedPreferences;

import com.minonia.mct.sdk.content.transfer.TransferConstants;
import com.minonia.mct.sdk.content.transfer.utilities.TransferHandler;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.interfaces.TransferProgress;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.settings.Settings;
import com.minonia.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base TransferManager class, defines the contract for the restore process
 */
public abstract class TransferManager implements TransferConstants {
    /**
     * status key written when the restore has finished
     */
    private static final String RESTORE_COMPLETE = "restore_end";

    /**
     * list of items
     */
    protected ItemCollection items;
    protected Settings settings;

    /**
     * this is a reference to progress of sync.
     */
    protected TransferProgress progress;

    /**
     * logger
     */
    public final Log         log;

    /**
     * preferences holding the category statuses
     */
    SharedPreferences preferences;

    /**
     * editor of the status preferences
     */
    SharedPreferences.Editor  editor;

    /**
     * remote storage reference, never assigned
     */
    protected final RemoteStorageManager storageManager = null;


    /**
     * tag for logging
     * @return string value
     */
    protected abstract String getTag();

    /**
     * the storage manager argument is not kept
     */
    protected TransferManager(final Log log, final RemoteStorageManager storageManager) {
        // Only the log is kept here. Statuses are saved only once a subclass calls
        // initPreferences.
        this.log         = log;
    }

    /**
     * restore backup
     */
    public final void restore(final List<String> categories, final TransferProgress progress) {

        // A new collection is created on every call, so each restore starts with no items.
        this.items = new ItemCollection();
        this.progress = progress;

        log.debug(getTag(), "ABOUT TO RUN RESTORE EXECUTORS:");

        // onStart fires before any status is written or any category runs.
        progress.onStart();

        // Runnable per restore category.
        final Map<String, Runnable> mapCategoryRunnable = new HashMap<>();

        // The cancel flag is read once, while the map is built. If it is set, "contacts.sync" gets
        // no Runnable, so it is neither marked pending nor run even when requested. No other
        // category depends on this check.
        if (!TransferHandler.cancelRequested) {
            mapCategoryRunnable.put("contacts.sync", new Runnable() {
                @Override
                public void run() {
                    // Contacts, call logs and messages write "started" before syncing. The other
                    // categories keep "pending" as their only status from this method.
                    saveStatus("contacts.sync", "started");
                    syncContacts(progress);
                }
            });
        }
        mapCategoryRunnable.put("photos.sync", new Runnable() {
            @Override
            public void run() {
                syncPhotos();
            }
        });

        mapCategoryRunnable.put("videos.sync", new Runnable() {
            @Override
            public void run() {
                syncVideos();
            }
        });

        mapCategoryRunnable.put("music.sync", new Runnable() {
            @Override
            public void run() {
                syncMusic();
            }
        });

        mapCategoryRunnable.put("document.sync", new Runnable() {
            @Override
            public void run() {
                syncDocuments();
            }
        });

        mapCategoryRunnable.put("calllogs.sync", new Runnable() {
            @Override
            public void run() {
                saveStatus("calllogs.sync", "started");
                syncCallLogs(progress);
            }
        });

        mapCategoryRunnable.put("messages.sync", new Runnable() {
            @Override
            public void run() {
                saveStatus("messages.sync", "started");
                syncMessages(progress);
            }
        });

        mapCategoryRunnable.put("wallpapers", new Runnable() {
            @Override
            public void run() {
                syncWallpapers(progress);
            }
        });

        mapCategoryRunnable.put("ringtones", new Runnable() {
            @Override
            public void run() {
                syncRingtones();
            }
        });

        mapCategoryRunnable.put("bookmarks", new Runnable() {
            @Override
            public void run() {
                syncBookmarks(progress);
            }
        });

        mapCategoryRunnable.put("userdictionary", new Runnable() {
            @Override
            public void run() {
                syncUserDictionary(progress);
            }
        });

        mapCategoryRunnable.put("application_shortcuts.sync", new Runnable() {
            @Override
            public void run() {
                syncShortcuts(progress);
            }
        });

        mapCategoryRunnable.put("wifi", new Runnable() {
            @Override
            public void run() {
                syncWifi(progress);
            }
        });

        // Save the statuses of the requested categories as pending first.
        for (String category : categories) {
            log.debug(getTag(), "restore cat=%s", category);
            // A requested key with no Runnable is logged but gets no status, and both run loops
            // skip it.
            if (mapCategoryRunnable.containsKey(category)) {
                saveStatus(category, "pending");
            }
        }

        // High priority categories, run first in this order.
        List<String> highPriorityCategories = Arrays.asList("application_shortcuts.sync",
                "messages.sync",
                "calllogs.sync",
                "contacts.sync");

        // Running high priority categories here first.
        for (String category : highPriorityCategories) {
            // For example, with ["photos.sync", "contacts.sync", "messages.sync"], messages runs
            // first, then contacts, and photos runs in the next loop. The order comes from
            // highPriorityCategories, not from the caller's list.
            if (categories.contains(category) && mapCategoryRunnable.containsKey(category)) {
                progress.onMessage(category);
                Runnable runnable = mapCategoryRunnable.get(category);
                runnable.run();
                progress.onItemComplete(category);
                // Removing the key stops the next loop from running it again, so the caller's list
                // must support remove. Only the first occurrence is removed, so a duplicated
                // high-priority key runs again below.
                categories.remove(category);
            }
        }

        // Run rest of the categories.
        for (String category : categories) {
            // Each entry left in the list runs once per occurrence, in list order.
            if (mapCategoryRunnable.containsKey(category)) {
                progress.onMessage(category);
                Runnable runnable = mapCategoryRunnable.get(category);
                runnable.run();
                progress.onItemComplete(category);
            }
        }

        // The completion key is written after every category has returned. An exception thrown by
        // a sync method leaves restore before this line and before onComplete.
        saveStatus(RESTORE_COMPLETE, "YES");

        progress.onComplete();
    }


    /**
     * sync Contacts
     */
    protected abstract void syncContacts(final TransferProgress progress);
    /**
     * sync messages
     */
    protected abstract void syncMessages(final TransferProgress progress);
    /**
     * sync Call Logs
     */
    protected abstract void syncCallLogs(final TransferProgress progress);
    /**
     * sync Shortcuts
     */
    protected abstract void syncShortcuts(final TransferProgress progress);
    /**
     * sync Bookmarks
     */
    protected abstract  void syncBookmarks(final TransferProgress progress);
    /**
     * sync User Dictionary
     */
    protected abstract  void syncUserDictionary(final TransferProgress progress);
    /**
     * sync Wallpaper
     */
    protected abstract  void syncWallpapers(final TransferProgress progress);
    /**
     * sync Wifi
     */
    protected abstract  void syncWifi(final TransferProgress progress);
    /**
     * sync Photos
     */
    protected abstract  void syncPhotos();
    /**
     * sync Music
     */
    protected abstract  void syncMusic();
    /**
     * sync Videos
     */
    protected abstract  void syncVideos();
    /**
     * sync Ringtones
     */
    protected abstract  void syncRingtones();
    /**
     * sync documents
     */
    protected abstract  void syncDocuments();

    /**
     * init preferences
     */
    protected final void initPreferences(final SharedPreferences preferences) {
        this.preferences = preferences;
        // One editor is created here and reused by every later saveStatus call.
        this.editor = this.preferences.edit();
    }

    /**
     * saves status into preferences
     * @param key unique id
     * @param value value
     */
    protected final void saveStatus(final String key, final String value) {
        // Both checks are false until initPreferences has run, so early status writes are dropped
        // silently.
        if (preferences != null && editor != null) {
            editor.putString((key + ""), value);
            // commit writes synchronously on each call, so every status is stored before the next
            // step of restore starts.
            editor.commit();
        }
    }
}
