package com.bridato.syncdrive.android.ui.p2p.activities;

import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractTargetTransferInProgressActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

/**
 * Target-side progress screen of a phone-to-phone transfer. Completion opens the transfer
 * summary, a stop or cancel the stopped summary with the stop reason.
 */
public class ClientInProgressActivity extends AbstractTargetTransferInProgressActivity {

    @Override
    protected Object getLogTag() {
        return "MCT_TransferInProgress";
    }

    @Override
    protected boolean shouldNotifyProgress() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        etaText.setText(R.string.mct_label_remaining_time);
        statusText.setText(R.string.mct_label_transfer_started);
    }

    @Override
    protected int[] getStatusTextIds() {
        return new int[] {R.string.mct_transfer_in_progress_consent_timestamp,
                R.string.mct_transfer_consent_agree};
    }

    @Override
    protected void onCancelled(int cause) {
        uploadDataCollection();
        Intent intent = new Intent(this, ClientTransferStoppedSummaryActivity.class);
        intent.putExtra("stop_summary_type", cause);
        startActivity(intent);
    }

    @Override
    protected void confirmStopTransfer() {
        // The stop button: "Yes" asks the source to stop (205); navigation follows in onCancelled.
        AlertDialog stopDialog = DialogFactory.createCustomAlertDialog(
                new DialogDetails(this, MessageType.WARNING,
                        getString(R.string.mct_stop_transfer_title),
                        getString(R.string.mct_stop_transfer_message),
                        getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Toast.makeText(ClientInProgressActivity.this,
                                        getString(R.string.mct_stop_requested), Toast.LENGTH_SHORT).show();
                                cancelTransfer(205);
                            }
                        },
                        getString(R.string.no),
                        null));
        stopDialog.setOwnerActivity(this);
        stopDialog.show();
    }

    @Override
    protected void onSkipClicked() {
    }

    @Override
    protected void showCompletedSummary() {
        startActivityAndFinish(ClientTransferSummaryActivity.class);
    }

    /** Restored app shortcuts are offered for install before the summary. */
    @Override
    protected void showAppShortcuts() {
        startActivityAndFinish(ClientAppShortcutActivity.class);
    }

    @Override
    protected void onConnectionLost() {
    }

    @Override
    protected boolean shouldRetryOnFailure() {
        return true;
    }

    @Override
    protected void onTransferCorrupted() {
    }

    @Override
    protected void setTransferTitle(boolean transferring) {
        setActionBarTitleRes(transferring ? R.string.mct_notification_down
                : R.string.mct_transfer_in_progress_title);
    }

    @Override
    protected void setTransferLayout() {
        setContentView(R.layout.mct_connectivity_lost_layout);
        setTransferTitle(true);
        etaSuffix = getString(R.string.etaSuffix);
    }
}
