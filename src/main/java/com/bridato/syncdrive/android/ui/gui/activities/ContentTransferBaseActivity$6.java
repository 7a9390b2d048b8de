/*
 * View click handler that calls the activity's static onPrepareDialogs hook, so it needs no
 * activity reference.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.view.View;

class ContentTransferBaseActivity$6 implements View.OnClickListener {
    ContentTransferBaseActivity$6() {
    }

    @Override
    public void onClick(View v) {
        ContentTransferBaseActivity.onPrepareDialogs();
    }
}
