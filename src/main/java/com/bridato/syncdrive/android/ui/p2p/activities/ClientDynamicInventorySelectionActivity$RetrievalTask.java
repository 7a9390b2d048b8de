/*
 * Retrieves the source device's inventory on the worker thread started by startInventoryRetrieval
 * and turns the outcome into UI steps posted with runOnUiThread. In Android OTG mode it first
 * makes sure a responder folder exists, waiting for one if needed; Wi-Fi skips this step. It reads
 * otgDeviceRemoved, set by deviceRemoved on another thread, at each checkpoint and finishes the
 * activity once it is true. The retrieval result goes into fullContentRetrieved; iOS OTG failures
 * map OTGManager's last error to dialog strings, and the other outcomes go through
 * finishInventoryRetrieval.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.ui.R;
import com.minonia.mct.sdk.otg.OTGManager;

class ClientDynamicInventorySelectionActivity$RetrievalTask implements Runnable {
    final ClientDynamicInventorySelectionActivity activity;

    ClientDynamicInventorySelectionActivity$RetrievalTask(ClientDynamicInventorySelectionActivity clientDynamicInventorySelectionActivity) {
        this.activity = clientDynamicInventorySelectionActivity;
    }

    @Override
    public void run() {
        // iOS OTG needs no responder folder, so inventoryStarted is set at once; deviceRemoved
        // reads this flag only on the Android OTG path.
        if (this.activity.iosOtgMode) {
            this.activity.inventoryStarted.set(true);
        } else if (this.activity.isOtgModeActive()) {
            OTGManager instance = OTGManager.initialize(this.activity.getApplicationContext(), this.activity.mLog, null);
            this.activity.runOnUiThread(new ClientDynamicInventorySelectionActivity$RetrievalTask$WaitingProgress(this));
            // A folder that is already active skips both the wait and the ResponderFound step.
            if (instance.findActiveResponderFolder() == null) {
                // Checked both before and after waitForResponderFolder, so an unplugged device
                // ends the activity instead of showing a pairing error.
                if (this.activity.otgDeviceRemoved) {
                    this.activity.mLog.info("MCT-UI-ClientDynamicInventorySelection", "LATE DEVICE REMOVED finish1");
                    this.activity.finish();
                    return;
                }
                this.activity.runOnUiThread(new ClientDynamicInventorySelectionActivity$RetrievalTask$OpenAppProgress(this));
                if (!instance.waitForResponderFolder()) {
                    if (this.activity.otgDeviceRemoved) {
                        this.activity.mLog.info("MCT-UI-ClientDynamicInventorySelection", "LATE DEVICE REMOVED finish2");
                        this.activity.finish();
                        return;
                    }
                    this.activity.mLog.info("MCT-UI-ClientDynamicInventorySelection", "OTG_PAIRING FAILED attempt - launching alert:");
                    String title = this.activity.getString(R.string.bd);
                    String message = this.activity.getString(R.string.bc, this.activity.appLabel);
                    // Status 301 is written before the dialog is posted, so the data collection
                    // holds the failure whether or not the dialog opens.
                    this.activity.mDataCollectionWrapper.getCollection().getOtg().putString("status", "301");
                    this.activity.runOnUiThread(new ClientDynamicInventorySelectionActivity$RetrievalTask$PairingFailed(this, title, message));
                    return;
                }
                this.activity.runOnUiThread(new ClientDynamicInventorySelectionActivity$RetrievalTask$ResponderFound(this));
            }
        }
        if (this.activity.otgDeviceRemoved) {
            this.activity.mLog.info("MCT-UI-ClientDynamicInventorySelection", "LATE DEVICE REMOVED finish3");
            this.activity.finish();
        } else {
            this.activity.runOnUiThread(new ClientDynamicInventorySelectionActivity$RetrievalTask$RetrievalProgress(this));
            this.activity.mLog.info("MCT-UI-ClientDynamicInventorySelection", "STARTING INVENTORY RETRIEVAL");
            this.activity.inventoryStarted.set(true);
            // getSpeedCaps and isContentRetrieved run here on the worker thread; the result of
            // isContentRetrieved decides every branch below.
            this.activity.speedCaps = this.activity.getSpeedCaps();
            this.activity.fullContentRetrieved.set(this.activity.isContentRetrieved());
            this.activity.mLog.info("MCT-UI-ClientDynamicInventorySelection", "INVENTORY RETRIEVAL HAS FINISHED=%s", this.activity.fullContentRetrieved);
            // Each iOS OTG outcome sends the broadcast events 31 and 6 before the result is
            // examined.
            if (this.activity.iosOtgMode) {
                MctUpdateBroadcast.sendEvent(this.activity.getApplicationContext(), 31);
                MctUpdateBroadcast.sendEvent(this.activity.getApplicationContext(), 6);
                OTGManager instance = OTGManager.initialize(this.activity.getApplicationContext(), this.activity.mLog, null);
                // initialize is called again to get the manager, because the earlier instance
                // exists only on the Android OTG path.
                int lastError = instance.getLastError();
                if (!this.activity.fullContentRetrieved.get()) {
                    this.activity.mLog.info("MCT-UI-ClientDynamicInventorySelection", "ActivityTracer : IOS_OTG_BACKUP FAILED lastError : " + lastError);
                    String title;
                    String message;
                    // The codes -105, -9 and -188 each get their own strings. Any other code uses
                    // ba, with aZ or bb depending on isScanDone, unless the iOS device was
                    // unplugged or the code is -199; both of those give be and dW. Example: code
                    // -50 with the device attached and the scan done yields ba and aZ.
                    if (lastError == -105) {
                        title = this.activity.getString(R.string.cY);
                        message = this.activity.getString(R.string.cX);
                    } else if (lastError == -9) {
                        title = this.activity.getString(R.string.cm);
                        message = this.activity.getString(R.string.cl);
                    } else if (lastError == -188) {
                        title = this.activity.getString(R.string.co);
                        message = this.activity.getString(R.string.cn);
                    } else if (!this.activity.iosDeviceRemoved && lastError != -199) {
                        title = this.activity.getString(R.string.ba);
                        message = instance.isScanDone() ? this.activity.getString(R.string.aZ) : this.activity.getString(R.string.bb);
                    } else {
                        title = this.activity.getString(R.string.be);
                        message = this.activity.getString(R.string.dW);
                    }
                    this.activity.mDataCollectionWrapper.getCollection().getOtg().putString("status", "301");
                    this.activity.runOnUiThread(new ClientDynamicInventorySelectionActivity$RetrievalTask$BackupFailed(this, title, message));
                } else {
                    this.activity.mLog.info("MCT-UI-ClientDynamicInventorySelection", "ActivityTracer : IOS_OTG_BACKUP SUCCESS lastError : " + lastError);
                    // Full content with code -188 still counts as success, but the user must first
                    // acknowledge the media dialog, whose OK button then calls
                    // finishInventoryRetrieval.
                    if (lastError == -188) {
                        this.activity.mLog.info("MCT-UI-ClientDynamicInventorySelection", "ActivityTracer : IOS_OTG_BACKUP MEDIA FAILED lastError : " + lastError);
                        String title = this.activity.getString(R.string.co);
                        String message = this.activity.getString(R.string.cn);
                        ClientDynamicInventorySelectionActivity.showMediaEncryptedIosOtg(this.activity, title, message);
                    } else {
                        ClientDynamicInventorySelectionActivity.finishInventoryRetrieval(this.activity);
                    }
                }
            } else {
                // Wi-Fi and Android OTG always go through finishInventoryRetrieval, which handles
                // both success and failure.
                ClientDynamicInventorySelectionActivity.finishInventoryRetrieval(this.activity);
            }
        }
    }
}
