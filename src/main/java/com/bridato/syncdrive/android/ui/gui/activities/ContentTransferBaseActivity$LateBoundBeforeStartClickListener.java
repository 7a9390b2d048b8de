/*
 * View click handler that calls onBeforeStart on an activity assigned after construction.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.view.View;

class ContentTransferBaseActivity$LateBoundBeforeStartClickListener implements View.OnClickListener {
    /**
     * Left unset by the constructor and not final, so it must be assigned before the first click,
     * or onClick throws NullPointerException.
     */
    ContentTransferBaseActivity activity;

    ContentTransferBaseActivity$LateBoundBeforeStartClickListener() {
    }

    @Override
    public void onClick(View v) {
        this.activity.onBeforeStart();
    }
}
