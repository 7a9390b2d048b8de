package com.minonia.mct.android.ui.launcher;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.RestoreDetails;

/**
 * Scan progress listener that relays scanning state as update broadcasts.
 */
class HeadlessMCTHelperRoot$12
implements ContentProgress {
    final HeadlessMCTHelperRoot root;

    HeadlessMCTHelperRoot$12(HeadlessMCTHelperRoot root) {
        this.root = root;
    }

    /**
     * Errors and cancellation both report event 17 with the same text, so receivers cannot tell
     * them apart.
     */
    @Override
    public final void onError(Exception exception) {
        MctUpdateBroadcast.buildAndSendEvent(this.root.context, 17, null, null, "Scanning Complete");
    }

    @Override
    public final void onFinished() {
        this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Scanning is canceled!");
        MctUpdateBroadcast.buildAndSendEvent(this.root.context, 17, null, null, "Scanning Complete");
    }

    @Override
    public final void onItemError(String string2, Exception exception) {
        // The arguments are passed in the order exception then category, even though the format
        // names the category.
        this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Scanning category=%s error!", new Object[]{exception, string2});
        MctUpdateBroadcast.buildAndSendEvent(this.root.context, 17, null, null, "Scanning Complete");
    }

    @Override
    public final void onItemInfo(String string2, ProgressInfo progressInfo) {
        // Totals are cast to int, and the byte sizes are left at 0, so scanned categories add
        // nothing to totalBytes.
        ItemCategory itemCategory = new ItemCategory(string2, (int)progressInfo.getTotal(), (int)progressInfo.getTransferred(), 0, 0L, 0L);
        RestoreDetails restoreDetails = this.root.getRestoreDetails();
        restoreDetails.setCategory(itemCategory.getName(), itemCategory);
        MctUpdateBroadcast.buildAndSendEvent(this.root.context, 5, restoreDetails, string2, "Scanning in Progress");
    }

    @Override
    public final void onItemProgress(String string2, long l2) {
        // Per-category completion sends event 6 carrying the category name.
        this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Scanning category=%s is complete, size=%d", string2, l2);
        MctUpdateBroadcast.buildAndSendEvent(this.root.context, 6, null, string2, "Scanning Complete");
    }

    @Override
    public final void onProgress(ProgressInfo progressInfo) {
        this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Scanning in progress...");
    }

    @Override
    public final void onStarted() {
        this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Scanning is complete!");
        // onStarted sends the same event 6 as completion, with no category name.
        MctUpdateBroadcast.buildAndSendEvent(this.root.context, 6, null, null, "Scanning Complete");
    }
}
