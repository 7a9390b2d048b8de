/*
 * Summary screen shown after a restore is stopped. It reuses the restore-completed layout,
 * retitles it with the paused text and a stopped message, and shuts the app down from the quit
 * button.
 */
package com.bridato.syncdrive.android.ui.cloudfallback.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractTransferSummaryActivity;

public class RestoreStoppedSummaryActivity extends AbstractTransferSummaryActivity {
    @Override
    protected Object getLogTag() {
        return "MCT_CloudRestoreStopped";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getResources().getString(R.string.mct_notification_down_paused));
    }

    @Override
    protected int getLayoutId() {
        // Same layout as RestoreCompletedActivity; initViews calls setText on
        // upload_interrupted_info and quit_button with no null check, so the layout must contain
        // both.
        return R.layout.mct_activity_cloud_restore_completed;
    }

    @Override
    protected void initViews() {
        super.initViews();
        TextView title = ((TextView) findViewById(R.id.upload_interrupted_info));
        title.setText(R.string.mct_restore_stopped);
        TextView quitButton = ((TextView) findViewById(R.id.quit_button));
        quitButton.setText(R.string.mct_quit_application);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.quit_button) {
            // Clicks on any other view are ignored.
            SyncDrive.shutdown(this);
        }
    }
}
