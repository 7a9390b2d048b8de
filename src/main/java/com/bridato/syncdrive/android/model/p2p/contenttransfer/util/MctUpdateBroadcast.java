package com.bridato.syncdrive.android.model.p2p.contenttransfer.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.RestoreDetails;

/**
 * Sends the transfer status events ("MCT_EVENT_*" extras) that StatusUpdateReceiver turns into
 * status text for its observer.
 */
public final class MctUpdateBroadcast {

    public static final String ACTION = "com.minonia.mct.android.ui.launcher.StatusUpdateReceiver";

    private MctUpdateBroadcast() {
    }

    public static void sendEvent(Context context, int eventId) {
        buildAndSendEvent(context, eventId, null, null, null);
    }

    public static void sendEventWithDetail(Context context, int eventId, String detail) {
        buildAndSendEvent(context, eventId, null, null, detail);
    }

    /**
     * @param details  totals and per-category counts, or null
     * @param category the current category, or null
     * @param detail   the event's description, or null
     */
    public static void buildAndSendEvent(Context context, int eventId, RestoreDetails details, String category,
            String detail) {
        Bundle extras = new Bundle();
        extras.putInt("MCT_EVENT_ID", eventId);
        extras.putString("MCT_EVENT_ID_DSC", detail == null ? "" : detail);
        extras.putLong("MCT_EVENT_TIMESTAMP", System.currentTimeMillis());
        extras.putString("MCT_EVENT_CURRENT_CATEGORY", category == null ? "" : category);
        if (eventId == 26) {
            extras.putInt("MCT_EVENT_LISTENING_PORT", Integer.parseInt(detail));
        }
        if (details != null) {
            long total = details.getTotalBytes();
            long done = details.getProcessedBytes();
            int totalFiles = 0;
            int doneFiles = 0;
            int errorFiles = 0;
            StringBuilder names = new StringBuilder();
            for (ItemCategory itemCategory : details.getCategories()) {
                totalFiles += itemCategory.getTotalFiles();
                doneFiles += itemCategory.getCompletedFiles();
                errorFiles += itemCategory.getErrorFiles();
                names.append(names.length() == 0 ? "" : ",").append(itemCategory.getName());
            }
            extras.putString("MCT_EVENT_DATA_CATEGORIES", names.toString());
            extras.putLong("MCT_EVENT_DATA_TOTAL_BYTES", total);
            extras.putLong("MCT_EVENT_DATA_COMPLETED_BYTES", done);
            extras.putInt("MCT_EVENT_DATA_TOTAL_FILES", totalFiles);
            extras.putInt("MCT_EVENT_DATA_COMPLETED_FILES", doneFiles);
            extras.putInt("MCT_EVENT_DATA_ERROR_FILES", errorFiles);
            extras.putInt("MCT_EVENT_TRANSFER_PROGRESS", total > 0 ? (int) (done * 100 / total) : 0);
            if (details instanceof RestoreDetailsImpl) {
                long eta = ((RestoreDetailsImpl) details).getEtaSeconds();
                extras.putString("MCT_EVENT_ETA", eta < 0 ? "" : String.valueOf(eta));
            }
            ItemCategory current = category == null ? null : details.getCategory(category);
            if (current != null) {
                extras.putLong("MCT_EVENT_DATA_TOTAL_BYTES_CATEGORY", current.getTotalBytes());
                extras.putLong("MCT_EVENT_DATA_COMPLETED_BYTES_CATEGORY", current.getCompletedBytes());
                extras.putInt("MCT_EVENT_DATA_TOTAL_FILES_CATEGORY", current.getTotalFiles());
                extras.putInt("MCT_EVENT_DATA_COMPLETED_FILES_CATEGORY", current.getCompletedFiles());
                extras.putInt("MCT_EVENT_DATA_ERROR_FILES_CATEGORY", current.getErrorFiles());
            }
        }
        Intent intent = new Intent(ACTION);
        intent.putExtras(extras);
        MCTBroadcastManager.getInstance(context);
        MCTBroadcastManager.sendBroadcast(intent);
    }
}
