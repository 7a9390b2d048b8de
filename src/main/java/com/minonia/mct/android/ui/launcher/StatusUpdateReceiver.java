/*
 * Turns broadcasts carrying the StatusUpdateReceiver action into a single call on the registered
 * StatusObserver. onReceive copies the known extras into locals that start at 0 or empty, builds a
 * one-line status text and a multi-line details dump, and passes both on. The observer and an
 * optional logger are set through setters. With no observer, incoming intents deliver nothing.
 */
package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.minonia.util.Log;

/**
 * This is a {@link BroadcastReceiver} that is re-used for all status updates.
 * Define observers/callbacks using the interface {@link StatusObserver}
 *
 */
public class StatusUpdateReceiver extends BroadcastReceiver {
    private static final String TAG = StatusUpdateReceiver.class.getSimpleName();
    /**
     * Shared by all instances and incremented once per delivered update, so the numbering in the
     * details runs across receivers.
     */
    public static int updateCount = 0;

    private StatusObserver observer;
    private Log logger;

    /**
     * Replaces any earlier observer; passing null stops delivery.
     */
    public final void setObserver(StatusObserver aObserver) {
        this.observer = aObserver;
    }

    public final void setLogger(Log aLogger) {
        this.logger = aLogger;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Logging needs the observer as well, because the message includes its name.
        if (logger != null && observer != null) {
            logger.debug(TAG, "onReceiver(%s) is triggered. action=%s", observer.getObserverName(), action);
        }

        // Intents with any other action are ignored.
        if ("com.minonia.mct.android.ui.launcher.StatusUpdateReceiver".equals(action) && observer != null) {
            Bundle bundle = intent.getExtras();
            int eventId = 0;
            String eventIdDescription = "";
            long timestamp = 0L;
            String eta = "";
            int transferProgress = 0;
            String dataCategories = "";
            long totalBytes = 0;
            long completedBytes = 0;
            int totalFiles = 0;
            int completedFiles = 0;
            int errorFiles = 0;
            String currentCategory = "";
            long completedBytesCategory = 0;
            long totalBytesCategory = 0;
            int totalFilesCategory = 0;
            int completedFilesCategory = 0;
            int errorFilesCategory = 0;
            String errorMsg = "";
            int port = 0;

            // Without extras, the defaults above are sent. Bundle getters return 0 for a missing
            // numeric key and null for a missing string key, so absent string extras replace the
            // empty defaults with null.
            if (bundle != null) {
                eventId = bundle.getInt("MCT_EVENT_ID");
                eventIdDescription = bundle.getString("MCT_EVENT_ID_DSC");
                timestamp = bundle.getLong("MCT_EVENT_TIMESTAMP");
                eta = bundle.getString("MCT_EVENT_ETA");
                transferProgress = bundle.getInt("MCT_EVENT_TRANSFER_PROGRESS");
                dataCategories = bundle.getString("MCT_EVENT_DATA_CATEGORIES");
                totalBytes = bundle.getLong("MCT_EVENT_DATA_TOTAL_BYTES");
                completedBytes = bundle.getLong("MCT_EVENT_DATA_COMPLETED_BYTES");
                totalFiles = bundle.getInt("MCT_EVENT_DATA_TOTAL_FILES");
                completedFiles = bundle.getInt("MCT_EVENT_DATA_COMPLETED_FILES");
                errorFiles = bundle.getInt("MCT_EVENT_DATA_ERROR_FILES");
                currentCategory = bundle.getString("MCT_EVENT_CURRENT_CATEGORY");
                completedBytesCategory = bundle.getLong("MCT_EVENT_DATA_COMPLETED_BYTES_CATEGORY");
                totalBytesCategory = bundle.getLong("MCT_EVENT_DATA_TOTAL_BYTES_CATEGORY");
                totalFilesCategory = bundle.getInt("MCT_EVENT_DATA_TOTAL_FILES_CATEGORY");
                completedFilesCategory = bundle.getInt("MCT_EVENT_DATA_COMPLETED_FILES_CATEGORY");
                errorFilesCategory = bundle.getInt("MCT_EVENT_DATA_ERROR_FILES_CATEGORY");
                port = bundle.getInt("MCT_EVENT_LISTENING_PORT");
                errorMsg = bundle.getString("MCT_EVENT_ERROR_MSG");
            }

            // Only the category is reset to empty; other null strings print as "null" in the
            // details.
            if (currentCategory == null) {
                currentCategory = "";
            }

            // Example: description "Copying", category "photos" and 3 of 10 files give "Copying
            // photos 3 of 10"; with totalFiles 0 the count part is left off.
            String statusText = eventIdDescription + " " + currentCategory;
            if (totalFiles > 0) {
                statusText = statusText + " "
                        + Integer.toString(completedFiles) + " of " + Integer.toString(totalFiles);
            }
            // The pre-increment makes the first delivered update "UPDATE #1"; each extra then
            // follows on its own "KEY = value" line.
            String details = "" + "\nUPDATE #" + ++updateCount + "\nMCT_EVENT_ID" + " = " + eventId + "\nMCT_EVENT_ID_DSC"
                    + " = " + eventIdDescription
                    + "\nMCT_EVENT_TIMESTAMP" + " = " + timestamp
                    + "\nMCT_EVENT_ETA" + " = " + eta
                    + "\nMCT_EVENT_TRANSFER_PROGRESS" + " = " + transferProgress
                    + "\nMCT_EVENT_DATA_CATEGORIES" + " = " + dataCategories
                    + "\nMCT_EVENT_DATA_TOTAL_BYTES" + " = " + totalBytes
                    + "\nMCT_EVENT_DATA_COMPLETED_BYTES" + " = " + completedBytes
                    + "\nMCT_EVENT_DATA_TOTAL_FILES" + " = " + totalFiles
                    + "\nMCT_EVENT_DATA_COMPLETED_FILES" + " = " + completedFiles
                    + "\nMCT_EVENT_DATA_ERROR_FILES" + " = " + errorFiles
                    + "\nMCT_EVENT_CURRENT_CATEGORY" + " = " + currentCategory
                    + "\nMCT_EVENT_DATA_COMPLETED_BYTES_CATEGORY" + " = " + completedBytesCategory
                    + "\nMCT_EVENT_DATA_TOTAL_BYTES_CATEGORY" + " = " + totalBytesCategory
                    + "\nMCT_EVENT_DATA_TOTAL_FILES_CATEGORY" + " = " + totalFilesCategory
                    + "\nMCT_EVENT_DATA_COMPLETED_FILES_CATEGORY" + " = " + completedFilesCategory
                    + "\nMCT_EVENT_DATA_ERROR_FILES_CATEGORY" + " = " + errorFilesCategory
                    + "\nMCT_EVENT_ERROR_MSG" + " = " + errorMsg
                    + "\nMCT_EVENT_LISTENING_PORT" + " = " + port
                    + "\n";

            // Called directly inside onReceive, so the observer runs on the same thread as the
            // receiver.
            observer.onStatusUpdate(eventId, eventIdDescription, statusText, details);

        }
    }

}
