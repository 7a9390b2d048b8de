/*
 * Button handler for the location prompt. It records "dismiss" under "LocationPopup" in the
 * activity's additional values and then dismisses the dialog without opening settings. It is the
 * counterpart of EnableLocationListener, which records "enable".
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.DialogInterface;

class ContentTransferBaseActivity$DismissLocationPopupListener implements DialogInterface.OnClickListener {
    final ContentTransferBaseActivity activity;

    ContentTransferBaseActivity$DismissLocationPopupListener(ContentTransferBaseActivity contentTransferBaseActivity) {
        this.activity = contentTransferBaseActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        this.activity.setAdditionalValue("LocationPopup", "dismiss");
        dialog.dismiss();
    }
}
