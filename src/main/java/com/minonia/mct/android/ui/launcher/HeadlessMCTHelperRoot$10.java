package com.minonia.mct.android.ui.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.minonia.p2p.containers.AllTransferableCategories;
import com.minonia.p2p.containers.ItemCategory;
import com.minonia.p2p.containers.TransferableCategory;

/**
 * Progress receiver: it tallies item errors, updates restore details per category and ends the
 * transfer once every tracked category is complete.
 */
class HeadlessMCTHelperRoot$10
extends BroadcastReceiver {
    final HeadlessMCTHelperRoot root;

    HeadlessMCTHelperRoot$10(HeadlessMCTHelperRoot root) {
        this.root = root;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getBundleExtra("progress");
        AllTransferableCategories allTransferableCategories = (AllTransferableCategories) bundle.getSerializable("tallies");
        String categoryName = bundle.getString("item_category_name");
        int errorCount = bundle.getInt("item_error_count");
        // The counter grows over consecutive reports with errors and goes back to 0 on any report
        // without errors.
        if (errorCount > 0) {
            this.root.counter += errorCount;
            int extendedError = bundle.getInt("item_extended_error", 0);
            String lastException = bundle.getString("item_last_exception", "");
            this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "item error #%d reported, extended err=%d, last exception=%s", this.root.counter, extendedError, lastException);
            if (extendedError > 0) {
                this.root.sendDcErrorEvent(23, extendedError);
            }
        } else {
            this.root.counter = 0;
        }
        // A missing tally or 10 or more consecutive errors is handled as a lost connection below.
        if (allTransferableCategories != null && this.root.counter < 10) {
            if (categoryName != null) {
                this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Current Category name: " + categoryName);
                TransferableCategory category = HeadlessMCTHelperRoot.findTransferableCategory(this.root, allTransferableCategories, categoryName);
                if (category != null) {
                    HeadlessMCTHelperRoot$TransferItems items = this.root.transferItemsByCategory.get(categoryName);
                    // An untracked category name is dropped unless it is one of the message
                    // sub-categories.
                    if (items == null) {
                        // message sub-categories are tracked under the combined messages entry
                        if (categoryName.contentEquals("mms.sync.attachments") || categoryName.contentEquals("mms.sync")
                                || categoryName.contentEquals("sms.sync")) {
                            items = this.root.transferItemsByCategory.get("messages.sync");
                            // The name is rewritten so the removal below targets the combined
                            // entry.
                            categoryName = "messages.sync";
                        }
                        if (items == null) {
                            return;
                        }
                    }
                    long l = 0L;
                    // This guards against a negative transferred count when remaining exceeds
                    // total; transferred then stays 0. With size 500 and remaining 200 it is 300.
                    if (category.getSizeInBytes() >= category.getRemaining()) {
                        l = category.getSizeInBytes() - category.getRemaining();
                    }
                    this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Current Category: " + category.getName());
                    this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Current Category total bytes: " + Long.toString(category.getSizeInBytes()));
                    this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Current Category remaining bytes: " + Long.toString(category.getRemaining()));
                    this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Current Category transferred bytes: " + Long.toString(l));
                    this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Current Category total files: " + Long.toString(category.getCount()));
                    this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Current Category completed files: " + Long.toString(category.getTransferredFiles()));
                    ItemCategory itemCategory = new ItemCategory(category.getName(), category.getCount(), category.getTransferredFiles(), 0, category.getSizeInBytes(), l);
                    this.root.restoreDetails.updateCategory(itemCategory.getName(), true, l, category.getTransferredFiles());
                    try {
                        // getTimestamp supplies the bytes-per-second value here; a RemoteException
                        // leaves the previous rate in place.
                        long l2 = this.root.serviceInterface.getTimestamp();
                        this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Current Category set bytes per second " + Long.toString(l2));
                        this.root.restoreDetails.setBytesPerSecond(l2);
                        this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Current Category eta " + this.root.restoreDetails.getRemainingBytes());
                    }
                    catch (RemoteException remoteException) {
                        remoteException.printStackTrace();
                        this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Exception in mServiceInterface.getBytesPerSecond");
                    }
                    MctUpdateBroadcast.buildAndSendEvent(this.root.context, 11, this.root.restoreDetails, categoryName, "Transfer In Progress");
                    if (items.isComplete(category.getTransferredFiles(), l)) {
                        this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Transfer complete for Current Category: " + category.getName());
                        // Once the map is empty the completion event is sent and the transfer
                        // finishes with code 0.
                        this.root.transferItemsByCategory.remove(categoryName);
                        if (this.root.transferItemsByCategory.size() <= 0) {
                            this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Transfer complete for all categories ");
                            MctUpdateBroadcast.sendEvent(this.root.context, 12);
                            this.root.finishTransfer(0);
                        }
                    }
                }
                return;
            }
            this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "Current Category name is null");
            return;
        }
        // Lost connection: it broadcasts event 14, reports error 201 and stops the launcher
        // service.
        this.root.logger.debug(HeadlessMCTHelperRoot.LOG_TAG, "updateProgress(LOST CONNECTION): status=%s, countedErrors=%d", "error", this.root.counter);
        MctUpdateBroadcast.sendEvent(this.root.context, 14);
        this.root.sendDcErrorEvent(23, 201);
        this.root.stopLauncherService();
    }
}
