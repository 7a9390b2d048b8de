/*
 * Drives the sending side's transfer-in-progress screen for a cable (USB OTG) link. On creation it
 * marks the session as OTG, sends the device info and permission flags over the OTG channel, and
 * fills the data-collection record with operator name, origin "source" and a random session id. It
 * then hands that record to the transfer service as JSON, stores the current Wi-Fi SSID and
 * subscribes to OTG events until onDestroy. From onResume it listens for inactivity, cancellation
 * and start-of-transfer broadcasts and for progress. The first two receivers are dropped in
 * onPause, and the start receiver is dropped in onStop.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpDevice;
import android.os.Bundle;
import android.os.RemoteException;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AbstractOTGSourceTransferInProgressActivity;
import com.bridato.syncdrive.android.ui.p2p.utils.WifiDirectUtils;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.p2p.containers.datacollector.DataCollection;

import java.util.UUID;

import org.json.JSONException;

public class ContentOTGTransferServerTransferActivity extends AbstractOTGSourceTransferInProgressActivity implements Constants {

    /**
     * Each receiver field doubles as a registered flag: non-null means it is registered with the
     * broadcast manager. The lifecycle methods null it after unregistering, so the next onResume
     * builds and registers a fresh one.
     */
    BroadcastReceiver inactivityReceiver;
    BroadcastReceiver cancelledReceiver = null;
    BroadcastReceiver startTransferReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitleRes(R.string.source_transfer_title);
        setActionBarShadow(false);
        hideIcons();
        applyDataCollectionSettings();
        // The flag is static, so it is shared by every user of DataCollection in the process
        // rather than held by this screen.
        DataCollection.hasOtg = true;
        recordOtgDataCollection();
        try {
            // transferService may still be null here, and then both service calls in onCreate are
            // skipped, so no device info or collection JSON is sent from this pass.
            if (transferService != null) {
                OTGManager.sendSourceInfoStatus(transferService.getDeviceInfo().getBytes());
            }
        } catch (RemoteException e) {
            // A RemoteException is only printed; creation carries on to the permission flags and
            // the data-collection setup.
            e.printStackTrace();
        }
        sendPermissionFlags();
        String opco = getString(R.string.opco_name);
        mDataCollectionWrapper.getCollection().setOpco(opco);
        mDataCollectionWrapper.getCollection().setOrigin("source");
        // A new random UUID is made on every creation, so a recreated activity (for example after
        // a configuration change) starts a new session id.
        mDataCollectionWrapper.getCollection().setSessionId(UUID.randomUUID().toString());
        try {
            if (transferService != null) {
                // The whole collection is serialized to a JSON string. A JSONException or
                // RemoteException is only printed, and the SSID capture and OTG subscription below
                // still run.
                transferService.setDataCollection(mDataCollectionWrapper.getCollection().toJson().toString());
            }
        } catch (RemoteException e1) {
            e1.printStackTrace();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // The SSID is captured once at creation, not on each resume, so it reflects the network in
        // use before the transfer screen opened.
        WifiDirectUtils.setPrevSsid(getWifiSsid());
        // Paired with unsubscribeOtg in onDestroy, so the OTG subscription spans the whole
        // activity life, unlike the broadcast receivers.
        subscribeOtg();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check stops a second onResume from registering a duplicate receiver while the
        // field is still set.
        if (inactivityReceiver == null) {
            inactivityReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // The handling is posted through runOnUiThread so it runs on the main thread
                    // whatever thread delivers the broadcast.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mLog.d("ContentOTGTransferServerTransferActivity", "Source Inactivity timeout being " +
                                    "broadcasted!");
                            // Inactivity after the transfer has finished counts as normal
                            // completion, shown with showTransferCompleted(true). Inactivity
                            // before that is treated as a lost connection.
                            if (transferFinished) {
                                showTransferCompleted(true);
                            } else {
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

        if (cancelledReceiver == null) {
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
                    new IntentFilter("com.bridato.syncdrive.android.ui.otg.SERVER_CANCELLED_TRANSFER"));
        }
        // Unlike the other two receivers, this one stays registered across onPause and is removed
        // only in onStop. A start signal that arrives while the screen is paused but still visible
        // therefore still starts playback.
        if (startTransferReceiver == null) {
            startTransferReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Video runs only when the transfer_video_enabled resource is true and
                            // the video has not yet completed. The videoPlaying check stops a
                            // repeated start broadcast from calling initVideoPlayer twice.
                            if ((getResources().getBoolean(R.bool.transfer_video_enabled) && !videoCompleted)) {
                                if(!videoPlaying) {
                                    initVideoPlayer();
                                }
                            } else {
                                // With video off or already completed, the image animation runs instead.
                                startAnimation();
                            }
                        }
                    });
                }

            };
            MCTBroadcastManager.getInstance(getApplicationContext());
            MCTBroadcastManager.registerReceiver(startTransferReceiver,
                    new IntentFilter("com.bridato.syncdrive.android.ui.otg.SERVER_START_TRANSFER"));
        }
        trackScreen("SourceTransferringContentView");
        // Registered on every resume and matched by unregisterProgressReceiver in onPause.
        registerProgressReceiver();
    }

    @Override
    protected final IntentFilter createProgressFilter() {
        return new IntentFilter("com.minonia.p2p.ACTION_GLOBAL_PROGRESS");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (inactivityReceiver != null) {
            MCTBroadcastManager.getInstance(getApplicationContext());
            MCTBroadcastManager.unregisterReceiver(inactivityReceiver);
            inactivityReceiver = null;
        }

        if (cancelledReceiver != null) {
            MCTBroadcastManager.getInstance(getApplicationContext());
            MCTBroadcastManager.unregisterReceiver(cancelledReceiver);
            cancelledReceiver = null;
        }
        unregisterProgressReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (startTransferReceiver != null) {
            MCTBroadcastManager.getInstance(getApplicationContext());
            MCTBroadcastManager.unregisterReceiver(startTransferReceiver);
            startTransferReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unsubscribeOtg();
    }
    /**
     * Left empty, so a call does nothing on this screen; its visible reaction to a start comes
     * from startTransferReceiver instead.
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
        // Network cleanup runs before the visual stop: the Wi-Fi network is forgotten and the
        // blacklisted network reconnected.
        forgetWifiNetwork();
        reconnectBlacklistedNetwork();
        // The same transfer_video_enabled resource that chose video or animation at start decides
        // which one is stopped here.
        if (getResources().getBoolean(R.bool.transfer_video_enabled)) {
            stopVideo();
        } else {
            stopAnimation();
        }
    }

    @Override
    protected final String getCompletedStatusText() {
        return getString(R.string.source_transfer_status);
    }

    @Override
    protected final Object getLogTag() {
        return "MCT_TransferProgressSource";
    }

    /**
     * Empty, so entering OTG source mode, adding a device and removing a device trigger nothing on
     * this screen.
     */
    @Override
    public void sourceModeStarted() {

    }

    @Override
    public void deviceAdded(UsbDevice usbDevice, MtpDevice mtpDevice) {

    }

    @Override
    public void deviceRemoved(UsbDevice usbDevice, MtpDevice mtpDevice) {

    }

    @Override
    protected final void setTransferLayout() {
        setContentView(R.layout.otg_source_transfer_activity);
    }

    @Override
    public void sourceModeStopped() {
        // Leaving OTG source mode is handled like an inactivity timeout before completion, as a
        // lost connection.
        onConnectionLost();
    }
}
