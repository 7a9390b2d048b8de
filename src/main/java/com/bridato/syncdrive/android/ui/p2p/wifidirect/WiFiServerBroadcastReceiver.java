/*
 * Receives Wi-Fi and Wi-Fi Direct broadcasts for the QRCodeGeneratorWifiDirect activity passed in,
 * and logs supplicant, network and enablement changes. On a Wi-Fi Direct connection it logs the
 * device's IPv4 addresses and hands the group's network name to the activity. On disconnection it
 * first tells the activity to start its pending Wi-Fi options, then logs one address. When this
 * device's details change, it records the device name on the activity, but only while none is set.
 */
package com.bridato.syncdrive.android.ui.p2p.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

import com.bridato.syncdrive.android.ui.p2p.activities.QRCodeGeneratorWifiDirect;
import com.minonia.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class WiFiServerBroadcastReceiver extends BroadcastReceiver {

    protected final Log log;
    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel channel;
    private QRCodeGeneratorWifiDirect activity;

    public WiFiServerBroadcastReceiver(WifiP2pManager wifiP2pManager, WifiP2pManager.Channel channel,
            QRCodeGeneratorWifiDirect activity, Log log) {
        this.log = log;
        this.wifiP2pManager = wifiP2pManager;
        this.channel = channel;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {

            if (intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false)) {
                log.info("WiFiServerBroadcastRec", "P2P-FLOW-SOURCE: WIFIDIRECT: WiFi Supplicant State changed to connected");
            } else {
                log.info(
                        "WiFiServerBroadcastRec",
                        "P2P-FLOW-SOURCE: WIFIDIRECT: WiFi Supplicant State change to NOT connected");
            }

        } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

            // The whole network info is logged through toString before its connected flag picks
            // which message follows.
            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            log.info("WiFiServerBroadcastRec",
                    "P2P-FLOW-SOURCE: WIFIDIRECT: WiFi State changed: " + networkInfo.toString());
            if (networkInfo.isConnected()) {
                log.info("WiFiServerBroadcastRec", "P2P-FLOW-SOURCE: WIFIDIRECT: WiFi State changed to connected");
            } else {
                log.info("WiFiServerBroadcastRec",
                        "P2P-FLOW-SOURCE: WIFIDIRECT: WiFi State change to NOT connected");
            }

        } else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // -1 stands for a missing extra and is logged as not enabled.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);

            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                log.info("WiFiServerBroadcastRec", "P2P-FLOW-SOURCE: WIFIDIRECT: Wifi Direct is enabled");
            } else {
                log.info("WiFiServerBroadcastRec", "P2P-FLOW-SOURCE: WIFIDIRECT: Wifi Direct is NOT enabled");
            }
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // Peer changes are ignored.
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {

            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            WifiP2pGroup wifiP2pGroup = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
            // The P2P network info's connected flag decides between publishing the SSID and
            // starting the pending Wi-Fi options.
            if (networkInfo.isConnected()) {
                log.info("WiFiServerBroadcastRec", "P2P-FLOW-SOURCE: WIFIDIRECT: Wifi Direct is in CONNECTED state");
                try {
                    // Log every non-loopback IPv4 address
                    List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                    for (NetworkInterface networkInterface : interfaces) {
                        List<InetAddress> addresses = Collections.list(networkInterface.getInetAddresses());
                        for (InetAddress inetAddress : addresses) {
                            if (!inetAddress.isLoopbackAddress()) {
                                // Upper-casing leaves a dotted IPv4 string unchanged.
                                // InetAddressUtils.isIPv4Address then rejects IPv6 forms, so only
                                // IPv4 addresses are logged.
                                String hostAddress = inetAddress.getHostAddress().toUpperCase();
                                boolean isIPv4 = InetAddressUtils.isIPv4Address(hostAddress);
                                if (isIPv4) {
                                    log.info("WiFiServerBroadcastRec",
                                            "P2P-FLOW-SOURCE: WIFIDIRECT: The available IPV4 Address is %s", hostAddress);
                                }
                            }
                        }
                    }

                    // The SSID step sits in the same try as the address scan, so an exception
                    // while enumerating interfaces skips setP2pSsid. A null group also leaves the
                    // SSID unset.
                    if (wifiP2pGroup != null) {
                        String sNetworkName = wifiP2pGroup.getNetworkName();
                        activity.setP2pSsid(sNetworkName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                log.info("WiFiServerBroadcastRec",
                        "P2P-FLOW-SOURCE: WIFIDIRECT: Wifi Direct is in DISCONNECTED state (Cancel connect)");
                // This runs before the address scan, so it happens even if enumerating interfaces
                // fails.
                activity.startPendingWifiOptions();
                try {
                    // Log the first non-loopback IPv4 address
                    List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                    for (NetworkInterface networkInterface : interfaces) {
                        List<InetAddress> addresses = Collections.list(networkInterface.getInetAddresses());
                        for (InetAddress inetAddress : addresses) {
                            if (!inetAddress.isLoopbackAddress()) {
                                String hostAddress = inetAddress.getHostAddress().toUpperCase();
                                boolean isIPv4 = InetAddressUtils.isIPv4Address(hostAddress);
                                if (isIPv4) {
                                    log.info("WiFiServerBroadcastRec",
                                            "P2P-FLOW-SOURCE: WIFIDIRECT: The available IPV4 Address is %s", hostAddress);
                                    // Returning here only cuts the logging short at the first IPv4
                                    // address, since nothing else follows in this branch.
                                    return;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            // The name is taken once: while the activity's id is null or empty, it adopts the
            // broadcast device's name, and later device-changed broadcasts leave it as is. A
            // broadcast without a device extra changes nothing.
            String sDeviceName = activity.getP2pId();
            if (sDeviceName == null || sDeviceName.isEmpty()) {

                WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

                if (device != null) {
                    log.info("WiFiServerBroadcastRec", "P2P-FLOW-SOURCE: WIFIDIRECT: Wifi Direct Device Name Detected: "
                            + device.deviceName);

                    activity.setP2pId(device.deviceName);
                }

            }
        }
    }

}
