/*
 * Confirm handler for abandoning a transfer. It marks the abandonment in the data-collection
 * record and persists a stop flag. It then stops the transfer in the SDK and in the bound service
 * when one exists, and ends any OTG session. Finally it uploads the collected data, shows a
 * notification and shuts the application down. Every step sits in a single try block, so an
 * exception at any step skips all later steps, including the shutdown.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;

import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.mct.utils.MctUtils;

class ContentTransferBaseActivity$AbandonTransferListener implements DialogInterface.OnClickListener {
    final ContentTransferBaseActivity activity;

    ContentTransferBaseActivity$AbandonTransferListener(ContentTransferBaseActivity contentTransferBaseActivity) {
        this.activity = contentTransferBaseActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        UsbDevice local_usb = null;
        try {
            // These values are written before uploadDataCollection runs further down, so the
            // upload carries the abandon outcome with "back_button" reset to "false".
            this.activity.mDataCollectionWrapper.getCollection().getNpValues().putValue("remind_me", "true");
            this.activity.mDataCollectionWrapper.getCollection().getNpValues().putValue("back_button", "false");
            // Code 213 is recorded along with a "transfer_status" of "abandoned".
            this.activity.mDataCollectionWrapper.getCollection().getErrors().recordError(213);
            this.activity.mDataCollectionWrapper.getCollection().getNpValues().putValue("transfer_status", "abandoned");
            this.activity.mPreferencesEndPoint.putBoolean("download_app_stop", true);
            this.activity.warningShown = true;
            // The OTG session is exited before the transfer is stopped. An initialize result of
            // null is tolerated here.
            if (this.activity.isOtgModeActive()) {
                OTGManager local_otgManager = OTGManager.initialize(this.activity.getApplicationContext(), this.activity.mLog, null);
                if (local_otgManager != null) {
                    local_otgManager.exitApp();
                }
            }
            Mct.getInstance().stopTransfer();
            if (this.activity.transferService != null) {
                this.activity.transferService.stopTransfer();
            }
            // Only on target SDK 26 or higher with OTG active is the USB device captured before
            // the second exit. Otherwise local_usb stays null when it is passed to
            // showTransferNotification.
            if (MctUtils.isTargetSdkAtLeast(26, this.activity.getApplicationContext()) && this.activity.isOtgModeActive()) {
                OTGManager local_otgManager = OTGManager.initialize(this.activity.getApplicationContext(), this.activity.mLog, null);
                local_usb = local_otgManager.getOtgDevice();
                local_otgManager.exitApp();
            }
            // Category stats and the upload follow the stop calls, so they reflect the halted
            // transfer. Shutdown comes last because it ends the activity these calls depend on.
            this.activity.restoreRequired = true;
            this.activity.updateCategoryStats();
            this.activity.uploadDataCollection();
            this.activity.showTransferNotification(local_usb);
            SyncDrive.shutdown(this.activity);
        } catch (Exception e) {
        }
    }
}
