/*
 * View click handler that calls onServiceReady on the activity captured at construction.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.view.View;

class ContentTransferBaseActivity$ServiceReadyClickListener implements View.OnClickListener {
    final ContentTransferBaseActivity activity;

    ContentTransferBaseActivity$ServiceReadyClickListener(ContentTransferBaseActivity contentTransferBaseActivity) {
        this.activity = contentTransferBaseActivity;
    }

    @Override
    public void onClick(View v) {
        this.activity.onServiceReady();
    }
}
