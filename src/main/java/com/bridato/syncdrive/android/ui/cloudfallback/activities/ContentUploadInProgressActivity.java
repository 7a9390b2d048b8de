/*
 * Screen that shows an upload in progress, filling the hooks of the shared target-transfer base
 * class. Stopping goes through a confirmation dialog that calls stopTransfer and opens
 * ContentUploadStoppedSummaryActivity. A cancel reported through onCancelled sends event 13 and
 * moves to the same summary, and completion moves to ContentUploadEndSummaryActivity. A lost
 * connection raises an info dialog on the UI thread, and the layout is the connectivity-lost
 * layout with upload-specific error texts.
 */
package com.bridato.syncdrive.android.ui.cloudfallback.activities;

import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractTargetTransferInProgressActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import javax.inject.Inject;

public class ContentUploadInProgressActivity extends AbstractTargetTransferInProgressActivity {
    @Inject
    DialogFactory mDialogFactory;

    @Override
    protected Object getLogTag() {
        return "MCT_ContentUploadInProgress";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitleRes(R.string.mct_notification_up);
    }

    @Override
    protected boolean shouldNotifyProgress() {
        // Unlike RestoreInProgressActivity, which returns true, upload progress is not notified.
        return false;
    }

    @Override
    protected int[] getStatusTextIds() {
        // First entry is the in-progress status format, second is the completed status; the base
        // class reads them by position.
        int[] statusTextIds = new int[] {R.string.cloud_upload_completed_consent_timestamp_android, R.string.i_agree};
        return statusTextIds;
    }

    @Override
    protected void onCancelled(int cause) {
        // The cause is ignored: any cancel sends event 13 and replaces this screen with the
        // stopped summary.
        MctUpdateBroadcast.sendEvent(this, 13);
        startActivityAndFinish(ContentUploadStoppedSummaryActivity.class);
    }

    @Override
    protected void confirmStopTransfer() {
        // DialogDetails gets the No label with a null listener before the Yes label and its
        // listener, the reverse of the order in RestoreInProgressActivity.
        AlertDialog dialog = DialogFactory.createCustomAlertDialog(
                new DialogDetails(
                        this,
                        MessageType.WARNING,
                        getString(R.string.mct_cancel_cloud_upload_title),
                        getString(R.string.mct_cancel_cloud_upload_message),
                        getString(R.string.no),
                        null,
                        getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                stopTransfer();
                                // Opens the stopped summary screen; stopTransfer alone does
                                // not navigate away.
                                showStoppedSummary(true);
                            }
                        }));
        dialog.setOwnerActivity(this);
        dialog.show();
    }

    protected void showStoppedSummary(boolean visible) {
            // Starts the summary without finishing this activity, unlike onCancelled; CLEAR_TOP
            // with SINGLE_TOP reuses a summary instance already in the task instead of stacking a
            // second one.
            Intent intent = new Intent(getApplicationContext(),
                    ContentUploadStoppedSummaryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Event 13 is sent here as on the onCancelled path, and the summary gets
            // transfer_cancelled set to true.
            MctUpdateBroadcast.sendEvent(this, 13);
            intent.putExtra("transfer_cancelled", true);
            startActivity(intent);
    }

    /**
     * Left empty: skip and app shortcuts do nothing on the upload screen.
     */
    @Override
    protected void onSkipClicked() {
    }

    @Override
    protected void showCompletedSummary() {
        startActivityAndFinish(ContentUploadEndSummaryActivity.class);
    }

    @Override
    protected void showAppShortcuts() {
    }

    @Override
    protected void onConnectionLost() {
        // Wrapped in runOnUiThread so the dialog is built on the UI thread, whichever thread
        // reports the lost connection.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLog.log("ContentUploadInProgressActivity", "showConnectionLostDialog");
                String title = getString(R.string.mct_no_internet_title);
                String message = getString(R.string.mct_no_internet_body);
                showInfoDialog(title, message);
            }
        });
    }

    @Override
    protected void setTransferLayout() {
        // Reuses the connectivity-lost layout; both error TextViews are looked up without null
        // checks, so this layout must contain them.
        setContentView(R.layout.mct_connectivity_lost_layout);
        setTransferTitle(true);
        setActionBarTitleRes(R.string.mct_notification_up);
        TextView errorDescription = (TextView) findViewById(R.id.target_transfer_error_description);
        errorDescription.setText(R.string.mct_cloud_upload_incomplete_title);
        TextView errorText = (TextView) findViewById(R.id.target_transfer_error_text);
        errorText.setText(R.string.mct_cloud_upload_incomplete_message);
        // Fills the inherited etaSuffix field, as RestoreInProgressActivity does in its own
        // setTransferLayout.
        etaSuffix = getString(R.string.etaSuffix);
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
        // true gives the plain upload title, false the paused one, which
        // ContentUploadStoppedSummaryActivity also uses.
        if (transferring) {
            setActionBarTitleRes(R.string.mct_notification_up);
        } else {
            setActionBarTitle(getResources().getString(R.string.mct_notification_up_paused));
        }
    }

    @Override
    protected void initTransferViews() {
        super.initTransferViews();
        // sizeText may be null here, unlike in RestoreInProgressActivity, which hides it without
        // a check.
        if (sizeText != null) {
            sizeText.setVisibility(View.GONE);
        }
        // detailText is set without a check, so super.initTransferViews must leave it non-null.
        detailText.setText(R.string.mct_cloud_upload_detail);
    }
}
