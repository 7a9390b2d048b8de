/*
 * Receives Wi-Fi and Wi-Fi Direct broadcasts for the MCTQRCodeScanningWifiDirect activity passed
 * in, and logs supplicant, network and Wi-Fi Direct enablement changes. Peer-list changes are
 * forwarded to that activity as they arrive. Wi-Fi Direct connection changes are forwarded too, as
 * a connected or not-connected call carrying the P2P info and device read from the intent.
 */
package com.bridato.syncdrive.android.ui.p2p.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.ui.p2p.activities.MCTQRCodeScanningWifiDirect;
import com.minonia.util.Log;

public class WiFiClientBroadcastReceiver extends BroadcastReceiver {

    protected final Log log;
    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel channel;
    private MCTQRCodeScanningWifiDirect activity;

    public WiFiClientBroadcastReceiver(WifiP2pManager wifiP2pManager, WifiP2pManager.Channel channel,
            MCTQRCodeScanningWifiDirect activity, Log log) {
        this.log = log;
        this.wifiP2pManager = wifiP2pManager;
        this.channel = channel;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // A null or empty action is ignored without logging, so the comparisons below only run on
        // a real action string.
        if (!TextUtils.isEmpty(action)) {
            log.debug("WifiClientBroadcastRec", "onReceive(): action=%s", action);
            if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
                // The extra defaults to false when absent, which logs the not-connected message.
                if (intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false)) {
                    log.info("WifiClientBroadcastRec",
                            "P2P-FLOW-TARGET: WIFIDIRECT: WiFi Supplicant State changed to connected");
                } else {
                    log.info("WifiClientBroadcastRec",
                            "P2P-FLOW-TARGET: WIFIDIRECT: WiFi Supplicant State change to NOT connected");
                }
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                log.info("WifiClientBroadcastRec",
                        "P2P-FLOW-TARGET: WIFIDIRECT: WiFi State changed: " + networkInfo.toString());
                if (networkInfo.isConnected()) {
                    log.info("WifiClientBroadcastRec", "P2P-FLOW-TARGET: WIFIDIRECT: WiFi State changed to connected");
                } else {
                    log.info("WifiClientBroadcastRec",
                            "P2P-FLOW-TARGET: WIFIDIRECT: WiFi State change to NOT connected");
                }
            } else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                // A missing extra yields -1. That is not the enabled constant, so it is logged as
                // not enabled, the same as a disabled state.
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    log.info("WifiClientBroadcastRec", "P2P-FLOW-TARGET: WIFIDIRECT: Wifi Direct is enabled");
                } else {
                    log.info("WifiClientBroadcastRec", "P2P-FLOW-TARGET: WIFIDIRECT: Wifi Direct is NOT enabled");
                }
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                log.info("WifiClientBroadcastRec", "P2P-FLOW-TARGET: WIFIDIRECT: Wifi Direct Peer Changed");
                // Every peer-list change is passed on to the activity.
                activity.onPeersChanged();
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                WifiP2pInfo wifiP2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                WifiP2pDevice wifiP2pDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                // The connected flag alone picks handleConnected or handleNotConnected. The P2P
                // info and device extras are passed on exactly as read from the intent, without
                // checks.
                if (networkInfo.isConnected()) {
                    log.info("WifiClientBroadcastRec", "P2P-FLOW-TARGET: WIFIDIRECT: Wifi Direct is in CONNECTED state");
                    activity.handleConnected(wifiP2pInfo, wifiP2pDevice);
                } else {
                    log.info("WifiClientBroadcastRec", "P2P-FLOW-TARGET: WIFIDIRECT: Wifi Direct is in DISCONNECTED state");
                    activity.handleNotConnected(wifiP2pInfo, wifiP2pDevice);
                }
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {

            }
        }
    }
}
