/*
 * Reads the device's Wi-Fi hotspot state and configuration by calling non-public WifiManager
 * methods through reflection. Any failure is logged and turned into the FAILED state or a null
 * configuration instead of being thrown.
 */
package com.bridato.syncdrive.android.ui.p2p.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.minonia.util.Log;

import java.lang.reflect.Method;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WifiHotSpotManager {
    private final WifiManager wifiManager;
    private final Log log;

    @Inject
    public WifiHotSpotManager(Context context, Log log) {
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.log = log;
    }

    private WifiHotSpotManager.WIFI_AP_STATE getApState() {
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApState");

            // Values above 10 are reduced by 10 before indexing the enum, e.g. 13 becomes 3,
            // WIFI_AP_STATE_ENABLED; an index outside 0 to 4 throws and falls into the catch.
            int intTmp = (Integer) method.invoke(wifiManager);
            // shift offset state values back to the enum's range
            if (intTmp > 10) {
                intTmp = intTmp - 10;
            }

            return WifiHotSpotManager.WIFI_AP_STATE.class.getEnumConstants()[intTmp];
        } catch (Exception e) {
            log.d(this.getClass().toString(), "", e, new Object[0]);
            return WifiHotSpotManager.WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
        }
    }

    /**
     * Every other state, including a failed lookup, counts as not enabled.
     */
    public final boolean isApEnabled() {
        return getApState() == WifiHotSpotManager.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED;
    }

    public final WifiConfiguration getApConfiguration() {
        WifiConfiguration conf;
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            conf = (WifiConfiguration) method.invoke(wifiManager);
        } catch (Exception e) {
            this.log.d(this.getClass().toString(), "", e, new Object[0]);
            conf = null;
        }

        return conf;
    }

    public static class ClientScanResult
    {
    }

    /**
     * Constant order matters because getApState picks constants by ordinal.
     */
    public static enum WIFI_AP_STATE
    {
          WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, 
          WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED, 
          WIFI_AP_STATE_FAILED;
    }
}
