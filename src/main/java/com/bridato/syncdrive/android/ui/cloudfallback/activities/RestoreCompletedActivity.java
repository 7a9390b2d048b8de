/*
 * Summary screen shown after a restore finishes. It titles the window when an action bar exists.
 * Depending on a boolean resource, its quit button either starts in-app feedback and finishes just
 * this screen, or uploads data collection and shuts the app down.
 */
package com.bridato.syncdrive.android.ui.cloudfallback.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackAsyncTask;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractTransferSummaryActivity;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;

public class RestoreCompletedActivity extends AbstractTransferSummaryActivity {
    @Override
    protected Object getLogTag() {
        return "MCT_CloudRestoreCompleted";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            TextView textview = null;
            // The title view is looked up in the window's decor view and left alone when it is not
            // found.
            textview = (TextView) getWindow().getDecorView().findViewById(R.id.title);
            if (textview != null) {
                textview.setText(R.string.mct_cloud_restore_title);
                textview.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.mct_activity_cloud_restore_completed;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.quit_button) {
            if (getResources().getBoolean(R.bool.enable_in_app_feedback)) {

                if (getResources().getBoolean(R.bool.check_no_internet)) {
                    // Runs the connection check on a new thread so the click handler does not wait
                    // for it; the finish call below does not wait for it either.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            checkConnectionWarning(mAutoConnectionHandler, true, false);
                        }
                    }).start();
                }
                new InAppFeedbackAsyncTask(mLog, getApplicationContext(),
                        mPreferencesEndPoint, 1)
                                .execute(new MobileContentTransfer[] {mMobileContentTransfer});
                finish();
            } else {
                // Data collection is requested before shutdown, the same call
                // RestoreInProgressActivity makes on cancel.
                uploadDataCollection();
                SyncDrive.shutdown(this);
            }
        }
    }
}
