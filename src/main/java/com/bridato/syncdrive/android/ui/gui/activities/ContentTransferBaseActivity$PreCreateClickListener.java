/*
 * View click handler that calls the activity's static onPreCreate hook and holds no activity
 * reference.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.view.View;

class ContentTransferBaseActivity$PreCreateClickListener implements View.OnClickListener {
    ContentTransferBaseActivity$PreCreateClickListener() {
    }

    @Override
    public void onClick(View v) {
        ContentTransferBaseActivity.onPreCreate();
    }
}
