/*
 * Screen that shows a cloud restore in progress, filling the hooks of the shared target-transfer
 * base class. Stopping asks for confirmation and then calls cancelTransfer with cause 205.
 * onCancelled uploads data collection and moves to RestoreStoppedSummaryActivity, and completion
 * moves to RestoreCompletedActivity. A lost connection is not reported by this screen.
 */
package com.bridato.syncdrive.android.ui.cloudfallback.activities;

import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractTargetTransferInProgressActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

public class RestoreInProgressActivity extends AbstractTargetTransferInProgressActivity {
    @Override
    protected Object getLogTag() {
        return "MCT_CloudRestoreProgress";
    }

    @Override
    protected boolean shouldNotifyProgress() {
        // Returns true, the opposite of ContentUploadInProgressActivity.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // etaText and statusText are used without checks, so super.onCreate must leave them set.
        etaText.setText(R.string.mct_label_remaining_time);
        statusText.setText(R.string.mct_label_download_started);
    }

    @Override
    protected int[] getStatusTextIds() {
        // Same layout as the upload screen: in-progress status format first, completed status second.
        int[] statusTextIds = new int[] {R.string.mct_cloudrestorein_progress_consent_timestamp_android,
                R.string.mct_cloud_restore_consent_agree};
        return statusTextIds;
    }

    @Override
    protected void onCancelled(int cause) {
        // The cause is ignored; collection is uploaded before this screen is replaced by the
        // stopped summary.
        uploadDataCollection();
        startActivityAndFinish(RestoreStoppedSummaryActivity.class);
    }

    @Override
    protected void confirmStopTransfer() {
        // Here the Yes label and its listener come before the No label with a null listener, the
        // reverse of the upload screen's argument order.
        AlertDialog stopDialog =
                DialogFactory.createCustomAlertDialog(
                        new DialogDetails(
                                this, MessageType.WARNING,
                                getString(R.string.mct_stop_down_title),
                                getString(R.string.mct_stop_down_message),
                                getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Toast.makeText(
                                                RestoreInProgressActivity.this,
                                                getString(R.string.mct_stop_requested),
                                                Toast.LENGTH_SHORT).show();
                                        // Only shows a toast and requests the cancel with cause
                                        // 205; this listener does not navigate.
                                        cancelTransfer(205);
                                    }
                                },
                                getString(R.string.no),
                                null
                        )
                );
        stopDialog.setOwnerActivity(this);
        stopDialog.show();
    }

    @Override
    protected void onSkipClicked() {
    }

    @Override
    protected void showCompletedSummary() {
        startActivityAndFinish(RestoreCompletedActivity.class);
    }

    @Override
    protected void showAppShortcuts() {
    }

    /**
     * Left empty, so a lost connection shows no dialog here, unlike the upload screen.
     */
    @Override
    protected void onConnectionLost() {
    }

    @Override
    protected boolean shouldRetryOnFailure() {
        return false;
    }

    @Override
    protected void onTransferCorrupted() {
        // Do nothing
    }

    @Override
    protected void setTransferTitle(boolean transferring) {
        // true gives the download title, false the restore title rather than the paused text that
        // RestoreStoppedSummaryActivity uses.
        if (transferring) {
            setActionBarTitleRes(R.string.mct_notification_down);
        } else {
            setActionBarTitle(getResources().getString(R.string.mct_cloud_restore_title));
        }
    }

    @Override
    protected void initTransferViews() {
        super.initTransferViews();
        TextView errorDescription = (TextView) findViewById(R.id.target_transfer_error_description);
        // The error description is optional in the layout and is hidden when present.
        if (errorDescription != null) {
            errorDescription
                    .setVisibility(View.GONE);
        }
        // No null check here, so sizeText must exist in the current layout.
        sizeText.setVisibility(View.GONE);
    }

    @Override
    protected void setTransferLayout() {
        // Same connectivity-lost layout as the upload screen, but its error texts are not set
        // here; initTransferViews hides the description.
        setContentView(R.layout.mct_connectivity_lost_layout);
        setTransferTitle(true);
        etaSuffix = getString(R.string.etaSuffix);
    }
}
