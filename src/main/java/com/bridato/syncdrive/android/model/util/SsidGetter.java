/*
 * Lazily created singleton that reports the current SSID. It normally reads the connected
 * network's SSID from WifiManager and strips its double quotes. If the device hotspot is on, it
 * instead returns the hotspot's configured SSID. It tests for the hotspot and reads its
 * configuration by reflection on WifiManager's isWifiApEnabled and getWifiApConfiguration methods.
 * A failure in the enabled check counts as hotspot off, and a failure reading the configuration
 * gives a fixed label.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.minonia.util.Log;

import java.lang.reflect.Method;

public class SsidGetter {

    private static SsidGetter instance = null;

    //Exists only to defeat instantiation.
    protected SsidGetter() {

    }

    public static SsidGetter getInstance() {
        if(instance == null) {
            instance = new SsidGetter();
        }
        return instance;
    }

    public final String getSsid(WifiManager wm, Log log) {
        WifiInfo info = wm.getConnectionInfo();
        // With no connection info the result stays empty unless the hotspot branch replaces it.
        String ssid = "";
        if (info != null) {
            ssid = info.getSSID();
            if (!TextUtils.isEmpty(ssid)) {
                // All double quotes are removed, so a quoted "Home" becomes Home.
                ssid = info.getSSID().replace("\"", "");
            }
        }
        boolean mIsHotspotEnabledNew = checkWifiApEnabled(wm, log);
        if (mIsHotspotEnabledNew) {
            log.debug("SsidGetter",
                    "isWifiApEnabled() returns true, ie wifiApState == WIFI_AP_STATE_ENABLED?");
            try {
                // getMethod finds public methods, including inherited ones, on the WifiManager's
                // runtime class.
                Method getApConfigMethod = wm.getClass()
                        .getMethod("getWifiApConfiguration");
                WifiConfiguration config = (WifiConfiguration) getApConfigMethod
                        .invoke(wm);
                if (config != null) {
                    if (config.SSID != null) {
                        ssid = config.SSID.replace("\"", "");
                    }
                }
            } catch (Exception e) {
                log.error("SsidGetter", "getWifiApConfiguration", e);

                // Any failure here, such as a missing method or a failed cast, yields this fixed
                // label in place of the hotspot name.
                ssid = "Device Hotspot";
            }
        }
        if (log != null) {
            log.debug("SsidGetter",
                    "full WifiInfo: SSID=%s[%s],[APmodeNEW=%s]",
                    ssid,
                    String.valueOf(info),
                    (checkWifiApEnabled(wm, log) ? "ENABLED" : "disabled"));
        }
        return ssid;
    }

    public final boolean isWifiApEnabled( Context context, Log log ) {
        WifiManager wm = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        return checkWifiApEnabled(wm, log);
    }

    private boolean checkWifiApEnabled(WifiManager wm, Log log) {
        boolean ret = false;
        try {
            Method isWifiApEnabledMethod = wm.getClass()
                    .getDeclaredMethod("isWifiApEnabled");
            // A null return would fail when unboxed; the catch below turns that into false as
            // well.
            ret = (Boolean) isWifiApEnabledMethod.invoke(wm);
        } catch (Exception e) {
            log.error(this.getClass().toString(), "isWifiApEnabled", e);
            ret = false;
        }
        return ret;
    }


}
