/*
 * Shows a dialog-style screen asking whether to resume a restore, with a resume button and a
 * cancel button. Both buttons use this activity as their click listener, and the handler closes
 * the screen whichever one was pressed.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.bridato.syncdrive.android.ui.R;
import com.minonia.android.ui.widgets.DialogButtons;
import com.minonia.android.ui.widgets.DialogTitle;

public class ResumeRestoreActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resume_restore);
        DialogTitle dialogTitle = (DialogTitle)findViewById(R.id.dialog_title);
        dialogTitle.setTitle(R.string.resume_restore_title);

        findViewById(R.id.dialog_icon);

        DialogButtons dialogButtons = (DialogButtons)findViewById(R.id.dialog_buttons);
        // Cancel goes in the third button slot and resume in the first, and both report to
        // onClick.
        dialogButtons.setThirdButton(getString(R.string.resume_restore_cancel), this);
        dialogButtons.setFirstButton(getString(R.string.resume_restore_resume), this);
    }

    @Override
    public void onClick(View v) {
        v.getId();
        finish();
    }
}
