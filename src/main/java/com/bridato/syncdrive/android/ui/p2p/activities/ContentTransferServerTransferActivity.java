/*
 * Drives the sending side's transfer-in-progress screen for the Wi-Fi link. Its inactivity and
 * cancellation receivers are registered once in onCreate and removed in onDestroy, so they stay
 * active while the activity is paused or stopped. Inactivity after the transfer has finished shows
 * completion. Before that it reports a lost connection, unless the Wi-Fi warning is showing.
 * Cancellation forgets the Wi-Fi network, reconnects the blacklisted one and stops the animation.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractSourceTransferInProgressActivity;
import com.minonia.mct.sdk.MCTBroadcastManager;

public class ContentTransferServerTransferActivity extends AbstractSourceTransferInProgressActivity implements Constants{

    /**
     * Non-null only while registered; onDestroy unregisters both receivers and nulls the fields.
     */
    BroadcastReceiver inactivityReceiver;
    BroadcastReceiver cancelledReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitleRes(R.string.source_transfer_title);
        hideIcons();
        setActionBarShadow(false);

        // Guards against registering twice; onCreate runs once per instance, so this normally
        // always registers.
        if(inactivityReceiver == null) {
            inactivityReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mLog.d("ContentTransferServerTransferActivity", "Source Inactivity timeout being " +
                                    "broadcasted!");
                            if (transferFinished) {
                                showTransferComplete(true);
                            } else if (!isWifiWarningShown()) {
                                onConnectionLost();
                            }
                        }
                    });
                }
            };
            MCTBroadcastManager.getInstance(getApplicationContext());
            MCTBroadcastManager.registerReceiver(inactivityReceiver,
                    new IntentFilter("com.minonia.p2p.ACTION_SERVER_INACTIVITY"));
        }

        if(cancelledReceiver == null) {
            cancelledReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            showTransferCancelled();
                        }
                    });
                }
            };
            MCTBroadcastManager.getInstance(getApplicationContext());
            MCTBroadcastManager.registerReceiver(cancelledReceiver,
                    new IntentFilter("com.bridato.syncdrive.android.ui.SERVER_CANCELLED_TRANSFER"));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackScreen("SourceTransferringContentView");
    }

    @Override
    protected final IntentFilter createProgressFilter() {
        return new IntentFilter("com.minonia.p2p.ACTION_GLOBAL_PROGRESS");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(inactivityReceiver != null) {
            MCTBroadcastManager.getInstance(getApplicationContext());
            MCTBroadcastManager.unregisterReceiver(inactivityReceiver);
            inactivityReceiver = null;
        }
        if (cancelledReceiver != null) {
            MCTBroadcastManager.getInstance(getApplicationContext());
            MCTBroadcastManager.unregisterReceiver(cancelledReceiver);
            cancelledReceiver = null;
        }

    }

    /**
     * Left empty, so a call has no effect on this screen.
     */
    @Override
    public final void startTransfer() throws RemoteException {
    }

    @Override
    protected final boolean shouldNotifyProgress() {
        return false;
    }

    @Override
    protected final boolean shouldRetryOnFailure() {
        return true;
    }


    @Override
    protected final void onTransferCorrupted() {
    }

    @Override
    protected final void showTransferCancelled() {
        forgetWifiNetwork();
        reconnectBlacklistedNetwork();
        // Only the animation is stopped; unlike the cable screen, there is no video branch here.
        stopAnimation();
    }

    @Override
    protected final String formatProgressText(String category, int count, int total) {
        return getString(R.string.transfer_progress_format, getCategoryLabel(category), count, total);
    }

    @Override
    protected final String getCompletedStatusText() {
        return getString(R.string.source_transfer_status);
    }

    @Override
    protected final Object getLogTag() {
        return "MCT_TransferProgressSource";
    }
}
