/*
 * View click handler that calls the activity's static onPrepareDialogs hook and holds no reference
 * to any activity.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.view.View;

class ContentTransferBaseActivity$PrepareDialogsClickListener implements View.OnClickListener {
    ContentTransferBaseActivity$PrepareDialogsClickListener() {
    }

    @Override
    public void onClick(View v) {
        ContentTransferBaseActivity.onPrepareDialogs();
    }
}
