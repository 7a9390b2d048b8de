/*
 * Dialog button handler that opens the system Wi-Fi settings screen. It does not close or
 * otherwise change the dialog.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.DialogInterface;
import android.content.Intent;

class ContentTransferBaseActivity$OpenWifiSettingsListener implements DialogInterface.OnClickListener {
    final ContentTransferBaseActivity activity;

    ContentTransferBaseActivity$OpenWifiSettingsListener(ContentTransferBaseActivity contentTransferBaseActivity) {
        this.activity = contentTransferBaseActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // If no activity can handle the settings intent, or starting it throws for another reason,
        // the exception is discarded and the click has no effect.
        try {
            this.activity.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
        } catch (Exception e) {
        }
    }
}
