/*
 * Adds a Wi-Fi Direct group to the QR code screen and hands the group's network name to the QR
 * code through setP2pSsid. onQrCodeShown gets the P2P manager and channel, registers a receiver
 * for P2P and Wi-Fi state actions, removes any group that already exists, creates a new one, and
 * then asks for group info to read its name. Tapping the options link shows a progress dialog,
 * sets launchPending and tears the group down; both removeGroup callbacks then call
 * startPendingWifiOptions, which moves to MctWiFiOptionsActivity off the main thread. groupActive
 * guards both setup and teardown, and onDestroy tears the group down too.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.p2p.wifidirect.WiFiServerBroadcastReceiver;
import com.minonia.mct.sdk.MCTBroadcastManager;

public class QRCodeGeneratorWifiDirect extends QRCodeGenerator {

    /**
     * Channel and manager are set in onQrCodeShown; removeExistingGroup uses them only while
     * groupActive is true, which is only after they were set.
     */
    WifiP2pManager.Channel channel;
    WifiP2pManager wifiP2pManager;
    /**
     * Set before any asynchronous P2P call returns and cleared at the start of teardown, so it
     * stays true even when group creation fails.
     */
    private boolean groupActive = false;
    /**
     * Registered globally through MCTBroadcastManager in onQrCodeShown and unregistered in
     * removeExistingGroup.
     */
    private BroadcastReceiver receiver;
    private IntentFilter intentFilter;
    /**
     * Set when the link is tapped and cleared by startPendingWifiOptions, so the options screen is started
     * at most once per tap.
     */
    boolean launchPending = false;

    /**
     * Created on each link tap and dismissed in startPendingWifiOptions just before the options
     * activity is started.
     */
    ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tv = (TextView)this.findViewById(R.id.wifi_options_link);
        tv.setMovementMethod(new SingleLinkClickMovementMethod() {
            @Override
            protected final void onLinkClicked() {
                String messageText = getString(R.string.mct_wifi_options_title);
                // Indeterminate and not cancelable, so the user cannot dismiss it while the group
                // is being removed.
                progressDialog = ProgressDialog.show(QRCodeGeneratorWifiDirect.this, "", messageText,
                    true, false);
                progressDialog.show();
                launchPending = true;
                // The options activity is started from the removeGroup callbacks; if groupActive
                // is already false, nothing is removed and startPendingWifiOptions is called directly.
                if (groupActive) {
                    removeExistingGroup();
                } else {
                    startPendingWifiOptions();
                }
            }
        });
    }

    /**
     * Checks and clears the flag on the calling thread, then a worker thread dismisses the dialog
     * and calls startActivityAndFinish with MctWiFiOptionsActivity.
     */
    public final void startPendingWifiOptions() {
        if (launchPending) {
            launchPending = false;
            new Thread(new Runnable(){
                @Override
                public void run() {
                    try {
                        // The 500 ms delay applies only when the model string matches exactly and
                        // the API level is 19; every other device starts at once.
                        if (Build.MODEL.contentEquals("HTC Desire Eye") && (Build.VERSION.SDK_INT == 19)) {
                            mLog.d("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: Delaying " +
                                    "MctWiFiOptionsActivity for 500ms for " + Build.MODEL);
                            Thread.sleep(500);

                        } else {
                            mLog.d("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: Starting " +
                                    "MctWiFiOptionsActivity");
                        }
                        progressDialog.dismiss();
                        startActivityAndFinish(MctWiFiOptionsActivity.class);
                    } catch (Exception e) {
                        e.getLocalizedMessage();
                    }
                }
            }).start();
        }
    }

    final void removeExistingGroup() {
        if (groupActive) {
            // Cleared before anything else, so a second call, for example from onDestroy after a
            // link tap, removes nothing more.
            groupActive = false;
            if (receiver != null) {
                try {
                    MCTBroadcastManager.getInstance(this).unregisterReceiverGlobal(receiver);
                } catch (IllegalArgumentException e) {
                    // receiver was not registered
                }
            }
            // Success and failure both call startPendingWifiOptions; that only launches when a tap
            // set launchPending, so teardown from onDestroy starts nothing.
            wifiP2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    mLog.d("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: Remove group SUCCESS");
                    startPendingWifiOptions();
                }

                @Override
                public void onFailure(int reason) {
                    mLog.d("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: Remove Group Failed, reason=%d", reason);
                    startPendingWifiOptions();
                }
            });
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected final void onQrCodeShown() {
        super.onQrCodeShown();
        // A later call while a group is active does not start a second setup.
        if (!groupActive) {
            // Start the WIFI Direct Group
            groupActive = true;
            mLog.d("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: Initializing");
            wifiP2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
            // The main looper makes the P2P callbacks below run on the main thread.
            channel = wifiP2pManager.initialize(this, getMainLooper(), null);
            receiver = new WiFiServerBroadcastReceiver(wifiP2pManager, channel, this, mLog);

            intentFilter = new IntentFilter();
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

            ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The Wi-Fi connection state is only logged; it does not change how the group is set
            // up.
            if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()){
                mLog.d("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: WiFi is connected");
            }
            else{
                mLog.d("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: WiFi is NOT connected");
            }
            // Registered before the group requests, so state broadcasts sent while the group is
            // being created reach the receiver.
            MCTBroadcastManager.getInstance(this).registerReceiverGlobal(receiver, intentFilter);

            mLog.d("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: Creating Group");
            // Three paths follow: an existing group is removed and then a new one created; a
            // failed removal still attempts creation; with no group, creation runs directly. Each
            // successful creation ends in the same group-info request that passes the name to
            // setP2pSsid.
            wifiP2pManager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
                @Override
                public void onGroupInfoAvailable(WifiP2pGroup group) {
                    if (group != null) {
                        mLog.d("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: " +
                            "Removing any previous Group");
                        wifiP2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                mLog.d("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: " +
                                    "Remove group SUCCESS: perform Create Group");
                                wifiP2pManager.createGroup(channel, new WifiP2pManager.ActionListener() {
                                    @Override
                                    public void onSuccess() {

                                        mLog.d("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: " +
                                            "Create Group SUCCESS");

                                        wifiP2pManager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
                                            @Override
                                            public void onGroupInfoAvailable(WifiP2pGroup group) {
                                                if (group != null) {
                                                    // The SSID is read from a new group-info request,
                                                    // since createGroup success does not report it;
                                                    // setP2pSsid receives it each time.
                                                    p2pSsid = group.getNetworkName();
                                                    setP2pSsid(p2pSsid);
                                                    mLog.d("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: " +
                                                        "requestGroupInfo ssid: " + p2pSsid);
                                                }
                                            }
                                        });
                                    }
                                    @Override
                                    public void onFailure(int reason) {
                                        mLog.d("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: " +
                                            "Create Group Failed");
                                    }
                                });
                            }

                            @Override
                            public void onFailure(int reason) {
                                mLog.d("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: " +
                                    "Remove group Failed");
                                // Creation is attempted even though the old group could not be
                                // removed.
                                wifiP2pManager.createGroup(channel, new WifiP2pManager.ActionListener() {
                                    @Override
                                    public void onSuccess() {
                                        mLog.d("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: " +
                                            "Create Group SUCCESS");
                                        wifiP2pManager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
                                            @Override
                                            public void onGroupInfoAvailable(WifiP2pGroup group) {

                                                // A null group means no name is set and the QR code
                                                // keeps its previous SSID.
                                                if (group != null) {
                                                    p2pSsid = group.getNetworkName();
                                                    setP2pSsid(p2pSsid);
                                                    mLog.d("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: " +
                                                        "requestGroupInfo ssid: " + p2pSsid);
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(int reason) {
                                        mLog.d("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: " +
                                            "Create Group Failed");
                                    }
                                });
                            }
                        });
                    } else {
                        mLog.d("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: Perform Create Group");
                        // No previous group was reported, so creation runs without a removal step.
                        wifiP2pManager.createGroup(channel, new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                mLog.d("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: " +
                                    "Create Group SUCCESS");
                                wifiP2pManager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
                                    @Override
                                    public void onGroupInfoAvailable(WifiP2pGroup group) {

                                        if (group != null) {

                                            // Same name handling as the other two creation paths.
                                            p2pSsid = group.getNetworkName();
                                            setP2pSsid(p2pSsid);
                                            mLog.d("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: " +
                                                "requestGroupInfo ssid: " + p2pSsid);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure(int reason) {
                                mLog.d("MCT_QRCodeSource", "P2P-FLOW-SOURCE: WIFIDIRECT: " +
                                    "Create Group Failed");
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public final void setP2pId(String p2pId) {
        // Compares references, not string contents: only the exact object returned by
        // getP2pId is skipped.
        if (p2pId != super.getP2pId()){
            super.setP2pId(p2pId);
        }
    }

    @Override
    protected void onDestroy() {
        // Tears the group down and unregisters the receiver before the superclass destroys the
        // activity; with no active group it does nothing.
        removeExistingGroup();
        super.onDestroy();
    }

}
