/*
 * Button handler for the location prompt. It records "enable" under "LocationPopup", dismisses the
 * dialog and opens the system location-settings screen for a result.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.DialogInterface;
import android.content.Intent;

class ContentTransferBaseActivity$EnableLocationListener implements DialogInterface.OnClickListener {
    final ContentTransferBaseActivity activity;

    ContentTransferBaseActivity$EnableLocationListener(ContentTransferBaseActivity contentTransferBaseActivity) {
        this.activity = contentTransferBaseActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        this.activity.setAdditionalValue("LocationPopup", "enable");
        dialog.dismiss();
        // The result comes back to the activity's onActivityResult with request code 8, so the
        // handler there must check for that same code.
        this.activity.startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 8);
    }
}
