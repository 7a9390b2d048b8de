/*
 * Runs the target side of QR pairing over Wi-Fi Direct as an activity built on MCTQRCodeScanning,
 * which supplies qrCode, targetInfo, connectionLimitTimer and the download calls. onCreate must
 * run first because it creates the P2P manager and channel that every later call uses, and it
 * registers a receiver for P2P and Wi-Fi broadcasts. Peer-list and connection results flow through
 * onPeersChanged, onPeerListAvailable, handleConnected and handleNotConnected. The flags
 * connectAttempted, peerSearchPending, peerActive and connectionHandled make the search, the
 * connect and the post-connect probe each happen at most once per activity instance. getP2pId
 * resolves the ID to look for and may ask the source for it when the base class has none.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.p2p.wifidirect.WiFiClientBroadcastReceiver;
import com.bridato.syncdrive.android.ui.util.MctConnectionHelper;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.pairing.qr.QRCode;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Target-side QR pairing over Wi-Fi Direct. It finds the peer whose device name equals the P2P ID
 * from getP2pId, connects once and probes the source's server. It then downloads over the
 * group owner address, or over the QR code's device name when the connect or the probe fails.
 */
public class MCTQRCodeScanningWifiDirect extends MCTQRCodeScanning {

    /**
     * Both are set in onCreate and passed together to every WifiP2pManager call; removeOwnedGroup
     * checks both for null before using them.
     */
    WifiP2pManager wifiP2pManager;
    WifiP2pManager.Channel wifiP2pChannel;

    /**
     * Registered globally at the end of onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver wifiClientReceiver;
    private IntentFilter wifiClientFilter;
    /**
     * Written by handleConnected and handleNotConnected; handleConnected reads the group owner
     * address from it right after storing it.
     */
    private WifiP2pInfo connectionInfo;
    /**
     * Set to the matched device when a connect is attempted, then replaced by whatever device the
     * connection callbacks pass in.
     */
    private WifiP2pDevice connectedPeer;
    /**
     * Becomes true only in handleConnected; once true, onPeersChanged, connectToSource and
     * onPeerListAvailable stop requesting or analyzing peer lists.
     */
    private boolean peerActive;
    private boolean unused = false;
    /**
     * Set by onPeersChanged before it requests peers and cleared at the end of
     * onPeerListAvailable, so peer broadcasts arriving while a request is outstanding do not start
     * another one.
     */
    private boolean peerSearchPending = false;
    /**
     * Host address string of the Wi-Fi Direct group owner; written on the UI thread in
     * handleConnected and read by the probe thread and by WifiDirectTestConnectionAsyncTask.
     */
    String groupOwnerAddress;
    /**
     * Lets handleConnected act only on its first call; no shown code sets it back to false.
     */
    boolean connectionHandled = false;
    /**
     * Set just before wifiP2pManager.connect, so at most one connect is issued per activity; no
     * shown code resets it, including handleNotConnected.
     */
    boolean connectAttempted =  false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Initializing");
        wifiP2pManager = (WifiP2pManager)getSystemService(Context.WIFI_P2P_SERVICE);
        // The main looper makes every listener callback from this channel run on the UI thread;
        // the null listener means channel loss is not reported.
        wifiP2pChannel = wifiP2pManager.initialize(this, getMainLooper(), null);
        wifiClientReceiver = new WiFiClientBroadcastReceiver(wifiP2pManager, wifiP2pChannel, this, mLog);

        // P2P state, connection, this-device and peer changes, plus supplicant and network state
        // changes, all go to the same receiver.
        wifiClientFilter = new IntentFilter();
        wifiClientFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        wifiClientFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        wifiClientFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        wifiClientFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        wifiClientFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        wifiClientFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The Wi-Fi check only logs its result; the pairing flow is the same either way.
        ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi.isConnected()) {
            mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: WiFi is connected");
        }
        else {
            mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: WiFi is NOT connected");
        }
        // Clears the connection state before the receiver is registered, so the first delivered
        // event starts from no peer and no address.
        connectedPeer = null;
        connectionInfo = null;
        peerActive = false;
        groupOwnerAddress =  null;
        MCTBroadcastManager.getInstance(this).registerReceiverGlobal(wifiClientReceiver, wifiClientFilter);
    }


    /**
     * Starts a peer-list request only when no connect was tried, no request is pending, no peer is
     * active and an ID is known. For example, two quick broadcasts with ID "X": the first sets
     * peerSearchPending and requests peers, the second is ignored until the list arrives. getP2pId
     * may call connectToServer when no ID is known yet.
     */
    public final void onPeersChanged() {
        String wifiSSID = getP2pId();
        if (!connectAttempted && !peerSearchPending && !peerActive && wifiSSID != null && !wifiSSID.isEmpty()) {
            peerSearchPending = true;
            mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Peer List Changed, look for p2pId " + wifiSSID );
            // The list arrives on the main looper and is handed unchanged to onPeerListAvailable,
            // which calls getP2pId again.
            wifiP2pManager.requestPeers(wifiP2pChannel, new WifiP2pManager.PeerListListener() {
                @Override
                public void onPeersAvailable(WifiP2pDeviceList peerList) {
                    onPeerListAvailable(peerList);
                }
            });
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Base teardown runs first; an IllegalArgumentException from unregistering the receiver is
        // swallowed so destroy still completes.
        super.onDestroy();
        try {
            MCTBroadcastManager.getInstance(this).unregisterReceiverGlobal(wifiClientReceiver);
        } catch (IllegalArgumentException e) {
            //ignore ;
        }
    }


    /**
     * Returns the base-class P2P ID. When it is null or empty, it first fetches targetInfo through
     * connectToServer with the QR code's fields if none exists yet, then stores targetInfo's Wi-Fi
     * P2P ID via setP2pId when the compatibility version is non-empty and notifies
     * compatibilityCallback. Any exception on the way is logged and dropped, so the caller gets
     * whatever the base class holds, possibly null or empty. Each caller with no ID repeats this
     * check.
     */
    @Override
    public final String getP2pId() {
        String p2pId = null;
        mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Someone Requested the P2P ID" );
        p2pId = super.getP2pId();
        if (p2pId == null || p2pId.isEmpty()) {
            mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: No P2P ID - Check Source Device - START" );
            try {
                // connectToServer runs only while targetInfo is missing; a fetched targetInfo with
                // an empty compatibility version sets no ID, and later calls re-check it without
                // reconnecting.
                if (targetInfo == null) {
                    connectToServer(qrCode.getDeviceName(), qrCode.getVersion(), qrCode.getExtra(), qrCode.getSuffix(), QRCode.toCode(qrCode.getOs()));
                }

                if (targetInfo != null) {
                    String compatibilityVersion = targetInfo.getCompatibilityVersion();
                    // A null compatibility version throws inside the try block and is logged like
                    // any other failure, leaving the ID unset.
                    if (compatibilityVersion.length() > 0) {
                        setP2pId(targetInfo.getConnectionWifiP2PId());
                        if (compatibilityCallback != null) {
                            compatibilityCallback.onCompatibilityChecked(targetInfo.getCompatibilityVersion(),
                                    QRCode.toCode(qrCode.getOs()));
                        }
                    }
                }
            } catch (Exception e) {
                mLog.error("MCTQRCodeScanningWifiDirect", "ERROR continueContentRetrieving()", e, new Object[0]);
                e.printStackTrace();
            }
            mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: No P2P ID - Check Source Device - END" );
        }
        // Read again so the result includes any ID stored by setP2pId just above.
        p2pId = super.getP2pId();
        mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Current P2P ID from Source: " + p2pId );
        return p2pId;
    }



    /**
     * Optionally logs interference data, then asks for the peer list. Unlike onPeersChanged it
     * checks neither connectAttempted nor peerSearchPending; onPeerListAvailable still blocks a
     * second connect.
     */
    @Override
    public final void connectToSource() {
        mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: searchForPeerConnection()");

        // A boolean resource turns the interference logging on; when it is false, the method goes
        // straight to the peer request.
        boolean createInterferenceDataForConnectionInfo = getResources().getBoolean(R.bool.create_interference_data_for_connection_info);
        if (createInterferenceDataForConnectionInfo) {
            // The list holds the currently connected SSID and one fixed network name; the helper
            // turns it into one JSON object per entry.
            ArrayList<String> networks = new ArrayList<String>();
            networks.add(getConnectedSsid());
            networks.add("DIRECT-JP-Android_8e3b");

            JSONArray interferenceList = MctConnectionHelper.buildInterferenceJson(this, networks);
            try {
                // Each item's Ssid and InterferenceQoE are logged; a missing key throws
                // JSONException, which ends the loop with a single log line.
                for (int i = 0; i < interferenceList.length(); i++) {
                    JSONObject currentItem = interferenceList.getJSONObject(i);

                    mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: analyzeConnection SSID: " + currentItem.get("Ssid")
                    + " qoe: "+ currentItem.get("InterferenceQoE"));

                }
            } catch (JSONException e) {
                mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: analyzeConnection JSON exception " + e.getMessage());
            }

        }


        // Only peerActive and a non-empty ID gate this request, so it can run while another peer
        // request is still pending.
        String p2pId = getP2pId();
        if (!peerActive && p2pId != null && !p2pId.isEmpty()) {
            mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Searching for Peer List for " + p2pId );
            this.wifiP2pManager.requestPeers(wifiP2pChannel, new WifiP2pManager.PeerListListener() {
                @Override
                public void onPeersAvailable(WifiP2pDeviceList peerList) {
                    onPeerListAvailable(peerList);
                }
            });
        }

    }

    /**
     * Looks for the peer whose deviceName exactly equals the P2P ID and connects to its
     * deviceAddress once. For example, with peers "A" and "B" and ID "B", B's address goes into
     * the WifiP2pConfig. With no match, it restarts discovery so that a later peers-changed
     * broadcast tries again.
     */
    public final void onPeerListAvailable(WifiP2pDeviceList newPeerList) {
        String p2pId = getP2pId();
        // With no ID and no active peer, it only restarts discovery; this early return leaves
        // peerSearchPending as it was.
        if (peerActive || p2pId == null || p2pId.isEmpty()) {
            if (!peerActive) {
                mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Did NOT Search Peer " + p2pId + ", Try to discover peers again" );
                wifiP2pManager.discoverPeers(wifiP2pChannel, null);
            }
            return;
        }
        mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Analyzing Peer List for " + p2pId );

        ArrayList<String> deviceNames = new ArrayList<String>();
        for (Iterator it = newPeerList.getDeviceList().iterator(); it.hasNext();) {
            WifiP2pDevice wifiP2pDevice = (WifiP2pDevice) it.next();
            deviceNames.add(wifiP2pDevice.deviceName);
        }

        // the last peer whose name matches the P2P ID wins
        WifiP2pDevice foundDevice = null;
        for (Iterator it = newPeerList.getDeviceList().iterator(); it.hasNext();) {
            WifiP2pDevice wifiP2pDevice = (WifiP2pDevice) it.next();
            // The match is case-sensitive string equality; because the loop does not break, a
            // later peer with the same name replaces an earlier one.
            if (wifiP2pDevice.deviceName.equals(p2pId)) {
                foundDevice = wifiP2pDevice;
            }
        }

        if (foundDevice != null) {
            mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Found Peer " + p2pId + ", Perform Connection Attempt" );
            if (!peerActive) {
                // The flag is set before the asynchronous connect, so a peer list that arrives
                // while the connect is in progress finds it already set.
                if (!connectAttempted) {
                    connectAttempted = true;
                    connectedPeer = foundDevice;
                    // Only the device address is set; every other connect option keeps its
                    // WifiP2pConfig default.
                    final WifiP2pConfig config = new WifiP2pConfig();
                    config.deviceAddress = foundDevice.deviceAddress;
                    final WifiP2pDevice target = connectedPeer;
                    mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: connectToPeer= " + connectedPeer.deviceAddress);
                    // onSuccess only confirms that the framework accepted the request; the
                    // established link is reported later through the connection broadcast.
                    wifiP2pManager.connect(wifiP2pChannel, config, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {
                            mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: connectToPeer= " + target.deviceAddress + " SUCCESS");
                        }

                        @Override
                        public void onFailure(int reason) {
                            mLog.info("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: connectToPeer= " + target.deviceAddress + " FAILED");
                            // A non-null timer is used as the sign that no transfer has started:
                            // it is cancelled and nulled so other paths see it gone, and then the
                            // download falls back to the QR code's device name. A null timer means
                            // nothing is started here.
                            if (connectionLimitTimer != null) {
                                connectionLimitTimer.cancel();
                                connectionLimitTimer = null;

                                //Source - WiFi Connection Failure
                                mLog.info("MCTQRCodeScanningWifiDirect",
                                        "P2P-FLOW-TARGET: " +
                                                "NO-WIFIDIRECT : DSC : " +
                                                "Peer connect Failure so using Original Wifi IP " + qrCode.getDeviceName());
                                logDscStatus("DSC : Peer connect Failure so using Original Wifi IP " + qrCode.getDeviceName());
                                // connecting talks to the other phone: off the UI thread that runs this listener
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadServerContent(qrCode.getDeviceName(), qrCode.getVersion(), qrCode.getExtra(), qrCode.getSuffix());
                                    }
                                }).start();
                            } else {
                                //Source -  Transfer Already Running
                                mLog.info("MCTQRCodeScanningWifiDirect",
                                        "P2P-FLOW-TARGET: " +
                                                "NO-WIFIDIRECT : DSC : " +
                                                "Peer connect Failure  but transfer already running so not starting download");
                                logDscStatus("DSC : Peer connect Failure  but transfer already running so not starting download");
                            }
                        }
                    });
                }
                else {
                    mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: connectToPeer= " + foundDevice.deviceAddress + " Already Attempted" );
                }
            }
            else {
                mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: connectToPeer= " + foundDevice.deviceAddress + " Target Already Active" );
            }
        }
        else {
            mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Did NOT Find Peer " + p2pId + ", Try to discover peers again" );
            // The null listener means discovery results come back only as a later peers-changed
            // broadcast, which routes through onPeersChanged again.
            wifiP2pManager.discoverPeers(wifiP2pChannel, null);
        }
        // Reached on every path that does not return early, so onPeersChanged can request peers
        // again after a failed match.
        peerSearchPending = false;
    }


    /**
     * Records the failed link's info and device and cancels any pending connect; connectAttempted
     * stays true, so onPeerListAvailable will not issue another connect.
     */
    public final void handleNotConnected(WifiP2pInfo info, WifiP2pDevice device) {
        mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: NOT Connected to Peer!" );
        connectionInfo = info;
        connectedPeer = device;
        wifiP2pManager.cancelConnect(wifiP2pChannel, null);
    }

    /**
     * Runs only on the first call. It records the link, stops the connection timer, marks the peer
     * active, then probes the group owner on a new thread. A reachable server means downloading
     * over the group owner address; otherwise the QR code's device name is used.
     */
    public final void handleConnected(WifiP2pInfo info, WifiP2pDevice device) {
        if (!connectionHandled) {
            connectionHandled = true;
            // A one-element array lets the Runnable write the result that it then acts on.
            final boolean[] handshakeSuccess = {false};

            // Because connectionHandled is already true, a missing QR code ends Wi-Fi Direct
            // handling for good after any owned group is removed.
            if (qrCode == null) {
                mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Wierd error, mQRCode code is null!");
                removeOwnedGroup();
            } else {
                mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Connected to Peer!" );
                connectionInfo = info;

                connectedPeer = device;

                //kill the connection timeout..we are connected
                if (connectionLimitTimer != null) {
                    connectionLimitTimer.cancel();
                    connectionLimitTimer = null;
                }

                peerActive = true;
                // The other device acts as the server
                groupOwnerAddress =  connectionInfo.groupOwnerAddress.getHostAddress();
                // The probe, at least 500 ms plus the socket connect time, and the download that
                // talks to the other phone run on their own thread, off the UI thread that
                // delivers this broadcast, as MCTQRCodeScanning.connectToSource does.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The timer was nulled above, so this cancel only acts on a timer that was
                        // set again in the meantime.
                        if (connectionLimitTimer != null)
                        {
                            mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Handshake Timer Canceled" );
                            connectionLimitTimer.cancel();
                        }
                        mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Handshake Attempt to IP Address: " + groupOwnerAddress );
                        mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Handshake Attempt to port: " + qrCode.getVersion());
                        try {
                            // An interrupted pause is only logged; the probe still runs.
                            Thread.sleep(500 );
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Socket socket = null;
                        try {
                            // The QR code's version value is used as the TCP port; an accepted
                            // connect counts as success, and the socket is closed in finally
                            // without sending data.
                            socket = new Socket(groupOwnerAddress, qrCode.getVersion());
                            handshakeSuccess[0] = true;
                            mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Server is reachable");
                        } catch (Exception e) {
                            handshakeSuccess[0] = false;
                            // Removes the group if this device owns it; the download fallback
                            // still runs after the probe.
                            removeOwnedGroup();
                            mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Server Handshake Failure " + e.toString());
                        } finally {
                            if (socket != null) {
                                try {
                                    socket.close();
                                } catch (Exception e) {
                                    //ignore
                                }
                            }
                        }

                        mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Server Handshake result= " + handshakeSuccess[0]);

                        if (handshakeSuccess[0]) {
                                mLog.info("MCTQRCodeScanningWifiDirect",
                                        "P2P-FLOW-TARGET: WIFIDIRECT : DSC : WiFi-Direct Success so Using Wifi Direct IP " + groupOwnerAddress);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "Wifi-Direct Status: Connected", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                logDscStatus("DSC : WiFi-Direct Success so Using Wifi Direct IP " + groupOwnerAddress);
                                // Rebuilds the shared QR code around the group owner address,
                                // keeping os, version, address, token and extra, so code that
                                // later reads qrCode sees the Wi-Fi Direct address.
                                qrCode = new QRCode(qrCode.getOs(), groupOwnerAddress, qrCode.getVersion(),
                                        qrCode.getAddress(), qrCode.getToken(), qrCode.getExtra());
                                downloadServerContent(groupOwnerAddress, qrCode.getVersion(), qrCode.getExtra(), qrCode.getSuffix());
                        } else {
                            // qrCode is a shared static field, so it is checked again here even
                            // though the UI thread saw it non-null before starting this thread.
                            if (qrCode != null) {
                                mLog.info("MCTQRCodeScanningWifiDirect",
                                        "P2P-FLOW-TARGET: NO-WIFIDIRECT : DSC : " +
                                                "WiFi-Direct Server Handshake Failure so Using Original Wifi IP " + qrCode.getDeviceName());
                                logDscStatus("DSC : WiFi-Direct Server Handshake Failure so Using Original Wifi IP " + qrCode.getDeviceName());
                                downloadServerContent(qrCode.getDeviceName(), qrCode.getVersion(), qrCode.getExtra(), qrCode.getSuffix());
                            } else if (qrCode == null) {
                                mLog.debug("MCTQRCodeScanningWifiDirect", "Error - no QR Code or QR Code is null");
                            }
                        }
                    }
                });
                // Maximum priority is requested for the probe and download thread; the scheduler
                // may still ignore it.
                thread.setPriority(Thread.MAX_PRIORITY);
                thread.start();
            }
        }
    }

    /**
     * Asks for the current group info and removes the group only when this device owns it; a null
     * group, a non-owner device or a missing manager or channel does nothing. Results are only
     * logged.
     */
    public final void removeOwnedGroup()  {
        if (wifiP2pManager != null && wifiP2pChannel != null) {
            wifiP2pManager.requestGroupInfo(wifiP2pChannel, new WifiP2pManager.GroupInfoListener() {
                @Override
                public void onGroupInfoAvailable(WifiP2pGroup group) {
                    if (group != null &&  wifiP2pManager != null && wifiP2pChannel != null && group.isGroupOwner()) {
                        wifiP2pManager.removeGroup(wifiP2pChannel, new WifiP2pManager.ActionListener(){
                            @Override
                            public void onSuccess() {
                                mLog.verbose("MCTQRCodeScanningWifiDirect", "removeGroup onSuccess -");

                            }

                            @Override
                            public void onFailure(int reason) {
                                mLog.verbose("MCTQRCodeScanningWifiDirect", "removeGroup onFailure -" + reason);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Another probe path that uses pingHost instead of a raw socket. activity must be set before
     * execute, because every step dereferences it: onPreExecute cancels the timer, doInBackground
     * pings after 3 s, and onPostExecute chooses the download address.
     */
    public static class WifiDirectTestConnectionAsyncTask extends AsyncTask<Void, Integer, String> {
        MCTQRCodeScanningWifiDirect activity;

            @Override
            protected String doInBackground(Void... params) {
                return pingServer();
            }

            @Override
            protected void onPostExecute(String result) {

                // call overridden method
                super.onPostExecute(result);
                activity.mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Server Handshake result= " + result);

                // Only pingServer's success string contains "Success"; both failure strings start
                // with "Server Handshake Failure".
                if (result.contains("Success")) {
                    activity.mLog.info("MCTQRCodeScanningWifiDirect",
                            "P2P-FLOW-TARGET: " +
                                    "WIFIDIRECT : DSC : " +
                                    "WiFi-Direct Success so Using Wifi Direct IP " + activity.groupOwnerAddress);
                    activity.logDscStatus("DSC : WiFi-Direct Success so Using Wifi Direct IP " + activity.groupOwnerAddress);
                    // This branch reads the shared static qrCode without a null check, unlike the
                    // failure branch.
                    activity.downloadServerContent(activity.groupOwnerAddress, MctContentRetrievingAbstractActivity.qrCode.getVersion(), MctContentRetrievingAbstractActivity.qrCode.getExtra(), MctContentRetrievingAbstractActivity.qrCode.getSuffix());
                } else {
                    if (MctContentRetrievingAbstractActivity.qrCode != null) {
                        activity.mLog.info("MCTQRCodeScanningWifiDirect",
                                "P2P-FLOW-TARGET: NO-WIFIDIRECT : DSC : " +
                                        "WiFi-Direct Server Handshake Failure so Using Original Wifi IP " + MctContentRetrievingAbstractActivity.qrCode.getDeviceName());
                        activity.logDscStatus("DSC : WiFi-Direct Server Handshake Failure so Using Original Wifi IP " + MctContentRetrievingAbstractActivity.qrCode.getDeviceName());
                        activity.downloadServerContent(MctContentRetrievingAbstractActivity.qrCode.getDeviceName(), MctContentRetrievingAbstractActivity.qrCode.getVersion(), MctContentRetrievingAbstractActivity.qrCode.getExtra(), MctContentRetrievingAbstractActivity.qrCode.getSuffix());
                    } else if (MctContentRetrievingAbstractActivity.qrCode == null) {
                        activity.mLog.debug("MCTQRCodeScanningWifiDirect", "Error - no QR Code or QR Code is null");
                    }
                }
            }

        @Override
        protected void onPreExecute() {
            // call overridden method
            super.onPreExecute();
            if (activity.connectionLimitTimer != null) {
                activity.mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Handshake Timer Canceled" );
                activity.connectionLimitTimer.cancel();
            }

        }


            /**
             * Returns a status string rather than a boolean so onPostExecute can log the reason;
             * any exception, including one from the 3 s sleep, becomes a failure string with the
             * exception text.
             */
            private String pingServer() {
                try {
                    activity.mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Pinging on new connection : " + activity.groupOwnerAddress);
                    // Waits 3 s before the first reachability check on the new link.
                    Thread.sleep(3000);
                    // pingHost is given the group owner address and the QR code's version value as
                    // the port; false yields the "Not Reachable" failure string.
                    if (!activity.pingHost(activity.groupOwnerAddress, MctContentRetrievingAbstractActivity.qrCode.getVersion())){
                        activity.mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Server Handshake Failure : Not Reachable");
                        return "Server Handshake Failure : Not Reachable";
                    }
                    activity.mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Server is reachable");
                } catch (Exception e) {
                    activity.mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Server Handshake Failure " + e.toString());
                    return "Server Handshake Failure " + e.toString();
                }
                activity.mLog.debug("MCTQRCodeScanningWifiDirect", "P2P-FLOW-TARGET: WIFIDIRECT: Server Handshake Success!");
                return "Server Handshake Success";
            }
    }
}
