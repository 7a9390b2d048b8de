package com.minonia.mct.sdk.content.transfer.utilities;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * State of the running transfer shared by the service, the restore manager and the parsers:
 * running, restoring, stop or cancel requests (with their reason) and categories to skip.
 */
public class TransferHandler {

    public static volatile boolean isTransferRunning = false;
    public static volatile boolean restoreInProgress = false;
    public static volatile boolean cancelRequested = false;
    public static volatile boolean stopRequested = false;
    /** 0: none, 1: stopped by the user, 2: stopped by the peer or a failure. */
    public static volatile int stopReason = 0;

    private static final Set<String> skippedCategories = Collections.synchronizedSet(new HashSet<String>());

    public static Set<String> getSkippedCategories() {
        return skippedCategories;
    }

    public static void skipCategory(String category) {
        skippedCategories.add(category);
    }

    public static void requestStop(int reason) {
        stopRequested = true;
        stopReason = reason;
    }

    public static void requestCancel() {
        cancelRequested = true;
    }

    /** Back to the idle state before a new transfer. */
    public static void reset() {
        isTransferRunning = false;
        restoreInProgress = false;
        cancelRequested = false;
        stopRequested = false;
        stopReason = 0;
        skippedCategories.clear();
    }

    /** Forgets the saved restore progress so that a new pairing starts a fresh restore. */
    public static void clearRestorePrefs(Context context) {
        context.getApplicationContext().getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE).edit().clear().apply();
        context.getApplicationContext().getSharedPreferences("RESTORE_APP_SHORTCUTS", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
