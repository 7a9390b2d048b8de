/*
 * View click handler that finishes the captured activity, so Android returns to the previous
 * screen on the back stack.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.view.View;

class ContentTransferBaseActivity$FinishClickListener implements View.OnClickListener {
    final ContentTransferBaseActivity activity;

    ContentTransferBaseActivity$FinishClickListener(ContentTransferBaseActivity contentTransferBaseActivity) {
        this.activity = contentTransferBaseActivity;
    }

    @Override
    public void onClick(View v) {
        this.activity.finish();
    }
}
