package com.bridato.syncdrive.android.ui.gui.activities;

import android.view.View;

/**
 * Click listener that signals the transfer service is ready.
 */
class ContentTransferBaseActivity$4 implements View.OnClickListener {
    final ContentTransferBaseActivity activity;

    ContentTransferBaseActivity$4(ContentTransferBaseActivity contentTransferBaseActivity) {
        this.activity = contentTransferBaseActivity;
    }

    @Override
    public void onClick(View v) {
        this.activity.onServiceReady();
    }
}
