/*
 * View click handler that forwards to the activity's onBeforeStart, using the activity reference
 * captured at construction.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.view.View;

class ContentTransferBaseActivity$BeforeStartClickListener implements View.OnClickListener {
    final ContentTransferBaseActivity activity;

    ContentTransferBaseActivity$BeforeStartClickListener(ContentTransferBaseActivity contentTransferBaseActivity) {
        this.activity = contentTransferBaseActivity;
    }

    @Override
    public void onClick(View v) {
        this.activity.onBeforeStart();
    }
}
