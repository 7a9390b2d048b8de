package com.bridato.syncdrive.android.ui.gui.activities;

import android.view.View;

/**
 * Click listener that calls the static onPreCreate.
 */
class ContentTransferBaseActivity$5 implements View.OnClickListener {
    ContentTransferBaseActivity$5() {
    }

    @Override
    public void onClick(View v) {
        ContentTransferBaseActivity.onPreCreate();
    }
}
