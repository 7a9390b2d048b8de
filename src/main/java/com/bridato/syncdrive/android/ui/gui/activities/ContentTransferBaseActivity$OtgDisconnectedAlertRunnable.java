/*
 * Runnable that reports a disconnected OTG device. It logs the event, shows a warning alert whose
 * title, message and single button text come from string resources, and then triggers haptic
 * feedback. It builds and shows a dialog, so it must run on the main thread. The button leaves the
 * screen through ExitActivityListener.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.util.dialog.AlertDialogUtil;

class ContentTransferBaseActivity$OtgDisconnectedAlertRunnable implements Runnable {
    final ContentTransferBaseActivity activity;

    ContentTransferBaseActivity$OtgDisconnectedAlertRunnable(ContentTransferBaseActivity contentTransferBaseActivity) {
        this.activity = contentTransferBaseActivity;
    }

    @Override
    public void run() {
        this.activity.mLog.info(ContentTransferBaseActivity.LOG_TAG, "showOTGDeviceDisconnected - TARGET", new Object[0]);
        String header = this.activity.getString(R.string.otg_device_disconnected_title);
        String body = this.activity.getString(R.string.otg_device_disconnected_message);
        // Only the button label and its ExitActivityListener are supplied, and the other button
        // slots are null, so that one button is the way out of this alert.
        AlertDialogUtil.showAlert(com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType.WARNING, this.activity.mDialogFactory, this.activity, header, body, null, null, this.activity.getString(R.string.otg_device_disconnected_button), new ContentTransferBaseActivity$OtgDisconnectedAlertRunnable$ExitActivityListener(this), null, false);
        this.activity.performHapticFeedback();
    }
}
