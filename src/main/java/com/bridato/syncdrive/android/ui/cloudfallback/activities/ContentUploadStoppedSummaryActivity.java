/*
 * Summary screen shown after an upload is stopped. The base class supplies the flow, and this
 * class sets the paused title, the layout and its texts, and shuts the app down when the quit
 * button is pressed.
 */
package com.bridato.syncdrive.android.ui.cloudfallback.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractTransferSummaryActivity;

public class ContentUploadStoppedSummaryActivity extends AbstractTransferSummaryActivity {

    @Override
    protected Object getLogTag() {
        return "MCT_CloudUploadStopped";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles this screen with the paused text.
        setActionBarTitle(getResources().getString(R.string.mct_notification_up_paused));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.mct_activity_cloud_upload_stopped_summary;
    }

    @Override
    protected void initViews() {
        // super.initViews runs first; both views are found without null checks, so the layout must
        // contain them.
        super.initViews();
        TextView uploadInterruptedInfo = (TextView) findViewById(R.id.upload_interrupted_info);
        uploadInterruptedInfo.setText(R.string.mct_cloud_upload_stopped_title);
        TextView quitButton = ((TextView) findViewById(R.id.quit_button));
        quitButton.setText(R.string.mct_quit_application);
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view are ignored.
        if (v.getId() == R.id.quit_button) {
            SyncDrive.shutdown(this);
        }
    }
}
