package com.bridato.syncdrive.android.ui.gui.activities;

import android.view.View;

/**
 * The activity field is never set in the constructor. It must be assigned before a click arrives.
 */
class ContentTransferBaseActivity$3 implements View.OnClickListener {
    ContentTransferBaseActivity activity;

    ContentTransferBaseActivity$3() {
    }

    @Override
    public void onClick(View v) {
        this.activity.onBeforeStart();
    }
}
