/*
 * Reports Wi-Fi and hotspot status by combining WifiManager connection info, two hidden
 * WifiManager methods called by reflection, and ConnectivityManager network info. extractSsid is
 * the shared step. isWifiConnected and getWifiConnectedIpAddress both read the connection info,
 * resolve an SSID through it, and then accept either a normal station connection or an enabled
 * hotspot. isWifiConnected also stores the resolved SSID in lastSsid, so getLastSsid is only as
 * fresh as the last isWifiConnected or isWifiOnly call. getPreferredNetworkStatus separately
 * requests a scan and looks for an SSID in the results.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.ContentResolver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.minonia.auth.WifiConnectionProvider;
import com.minonia.util.Log;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WifiStatusProvider implements WifiConnectionProvider {

    private final ContentResolver contentResolver;

    private final WifiManager wifiManager;

    private final ConnectivityManager connectivityManager;

    private final Log log;

    private final TelephonyManager telephonyManager;

    /**
     * Starts empty and is overwritten on each isWifiConnected call, even with an empty or hotspot
     * SSID.
     */
    private String lastSsid = "";

    @Inject
    public WifiStatusProvider(WifiManager wifiManager,
                              ConnectivityManager connectivityManager,
                              TelephonyManager telephonyManager,
                              Log log,
                              ContentResolver contentResolver) {
        log.debug("WifiStatusProvider", "WifiStatusProvider()");
        this.wifiManager = wifiManager;
        this.connectivityManager = connectivityManager;
        this.telephonyManager = telephonyManager;
        this.log = log;
        this.contentResolver = contentResolver;
    }

    /**
     * Reads the connection info afresh on each call, and unlike isWifiConnected it leaves lastSsid
     * untouched.
     */
    public final String getCurrentSsid() {
        return extractSsid(wifiManager.getConnectionInfo());
    }

    /**
     * A station SSID is used only when both SSID and BSSID are non-empty, with quotes removed, so
     * a reported "\"Home\"" yields Home. Otherwise, when the hotspot is on, the hotspot
     * configuration's SSID replaces it, or "Device Hotspot" if reflection fails. When the hotspot
     * is off, whatever getSSID gave is kept, quotes included.
     */
    private String extractSsid(WifiInfo wifiInfo) {
        String ssid = "";
        String bssid = "";
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
            bssid = wifiInfo.getBSSID();
        }
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(bssid)) {
            if (isWifiApOn()) {
                log.verbose("WifiStatusProvider", "isWifiApEnabled() returns true, ie wifiApState == WIFI_AP_STATE_ENABLED?");
                try {
                    // hidden WifiManager API, reached by reflection
                    WifiConfiguration wifiApConfiguration = null;
                    // getMethod also finds inherited public methods. A missing method or a failing
                    // invoke goes to the catch below, while a null configuration or SSID leaves
                    // ssid unchanged.
                    Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
                    wifiApConfiguration = (WifiConfiguration) method.invoke(wifiManager);
                    if (wifiApConfiguration != null && wifiApConfiguration.SSID != null) {
                        ssid = wifiApConfiguration.SSID.replace("\"", "");
                    }
                } catch (Exception e) {
                    log.error("WifiStatusProvider", "getWifiApConfiguration", e);
                    ssid = "Device Hotspot";
                }
            }
        } else {
            ssid = ssid.replace("\"", "");
        }
        // isWifiApOn runs again here only for the log message, so one extractSsid call can make
        // the reflective lookup twice.
        log.verbose("WifiStatusProvider", "full WifiInfo: SSID=%s[%s],[APmodeNEW=%s]", ssid,
                                            (wifiInfo == null ? "null" : wifiInfo.toString()),
                                            (isWifiApOn() ? "ENABLED" : "DISABLED"));
        return ssid;
    }

    /**
     * Returns false whenever the reflective call cannot be made or throws, so a device lacking
     * this method reports the hotspot as off. getDeclaredMethod looks only at methods declared on
     * the runtime class of wifiManager, not its superclasses.
     */
    public final boolean isWifiApOn() {
        boolean isWifiApOn = false;
        try {
            // hidden WifiManager API, reached by reflection
            Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            isWifiApOn = (boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            log.error("WifiStatusProvider", "isWifiApEnabled", e);
        }

        return isWifiApOn;
    }

    /**
     * True in two cases. Wi-Fi is enabled with a non-empty resolved SSID and BSSID and a non-zero
     * IP. Or the hotspot is on with a non-empty resolved SSID, in which case the IP is only
     * logged, never checked.
     */
    public final boolean isWifiConnected() {
        boolean result = false;
        String ssid = "";

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        log.verbose("WifiStatusProvider", "isWifiConnected(): WifiEnabled=%s, WiFiInfo.SupplicantState=%s",
                (wifiManager.isWifiEnabled() ? "YES" : "NO"),
                (wifiInfo == null ? "null" : WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState()).toString()));

        // getBSSID is read only when connection info is present; otherwise no BSSID is taken.
        String matchingBssid = (wifiInfo == null ? null : wifiInfo.getBSSID());
        ssid = extractSsid(wifiInfo);
        // Saved before the checks below, so lastSsid changes even when the result is false.
        lastSsid = ssid;

        if (wifiManager.isWifiEnabled()
                && wifiInfo != null && !TextUtils.isEmpty(ssid)
                && !TextUtils.isEmpty(matchingBssid)) {
            // getIpAddress packs the first octet into the low byte, so 0xDDCCBBAA logs as
            // AA.BB.CC.DD, and zero means no address is assigned.
            int ipAddress = wifiInfo.getIpAddress();       // Currently connected Wifi only
            result = (0 == ipAddress ? false : true);
            log.debug("WifiStatusProvider", "isWifiConnected(wifiEnabled): %b, IP=%d.%d.%d.%d", result,
                                                    ipAddress & 0xff,
                                                    ipAddress >> 8 & 0xff,
                                                    ipAddress >> 16 & 0xff,
                                                    ipAddress >> 24 & 0xff);
        } else if (isWifiApOn() && !TextUtils.isEmpty(ssid)) {
            // Connection info may be null in hotspot mode, so zero is logged in that case.
            int ipAddress = (wifiInfo == null ? 0 : wifiInfo.getIpAddress());
            result = true;
            log.debug("WifiStatusProvider", "isWifiConnected(APmode): %b, IP=%d.%d.%d.%d", result,
                                                    ipAddress & 0xff,
                                                    ipAddress >> 8 & 0xff,
                                                    ipAddress >> 16 & 0xff,
                                                    ipAddress >> 24 & 0xff);
        } else {
            result = false;
            log.debug("WifiStatusProvider", "isWifiConnected(): false, IP = unknown");
        }
        return result;
    }

    /**
     * Returns the dotted address string when the resolved SSID equals matchingSsid and either
     * Wi-Fi is enabled with a non-zero IP or the hotspot is on. Otherwise it returns an empty
     * string.
     */
    public final String getWifiConnectedIpAddress(final String matchingSsid) {
        boolean returnIP = false;
        String result = "";
        String ssid = "";
        String ipAddressStringValue = "";
        int ipAddressIntValue = 0;

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        log.verbose("WifiStatusProvider", "getWifiConnectedIpAddress(): matchingSsid=%s, WifiEnabled=%s, WiFiInfo.SupplicantState=%s",
                matchingSsid,
                (wifiManager.isWifiEnabled() ? "YES" : "NO"),
                (wifiInfo == null ? "null" : WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState()).toString()));

        ssid = extractSsid(wifiInfo);
        // compareTo is zero only for identical strings, so the match is case-sensitive and
        // compares the quote-stripped SSID.
        if (wifiManager.isWifiEnabled()
                && wifiInfo != null && !TextUtils.isEmpty(ssid)
                && ssid.compareTo(matchingSsid) == 0) {
            ipAddressIntValue = wifiInfo.getIpAddress();       // Currently connected Wifi only
            returnIP = (0 == ipAddressIntValue ? false : true);
            log.debug("WifiStatusProvider", "getWifiConnectedIpAddress(wifiEnabled): %b, IP=%d.%d.%d.%d", returnIP,
                    ipAddressIntValue & 0xff,
                    ipAddressIntValue >> 8 & 0xff,
                    ipAddressIntValue >> 16 & 0xff,
                    ipAddressIntValue >> 24 & 0xff);
        } else if (isWifiApOn() && !TextUtils.isEmpty(ssid)
                && ssid.compareTo(matchingSsid) == 0) {
            ipAddressIntValue = (wifiInfo == null ? 0 : wifiInfo.getIpAddress());
            returnIP = true;
            log.debug("WifiStatusProvider", "getWifiConnectedIpAddress(APmode): %b, IP=%d.%d.%d.%d", returnIP,
                    ipAddressIntValue & 0xff,
                    ipAddressIntValue >> 8 & 0xff,
                    ipAddressIntValue >> 16 & 0xff,
                    ipAddressIntValue >> 24 & 0xff);
        } else {
            returnIP = false;
            ipAddressIntValue = 0;
            log.debug("WifiStatusProvider", "getWifiConnectedIpAddress(): false, IP = unknown");
        }

        if (returnIP) {
            // On a little-endian JVM, reversing the bytes moves the first octet to the high byte,
            // so 0xDDCCBBAA becomes 0xAABBCCDD and the big-endian byte array below lists the
            // octets in order.
            if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                ipAddressIntValue = Integer.reverseBytes(ipAddressIntValue) ;
            }

            // toByteArray gives the minimal two's-complement form. That is four bytes for most
            // addresses but shorter when leading bytes are redundant, as for a zero hotspot IP,
            // which gives one byte. getByAddress rejects such a length with UnknownHostException,
            // and the result stays empty.
            final byte[] ipByteArray = BigInteger.valueOf(ipAddressIntValue).toByteArray() ;
            try {
                ipAddressStringValue = InetAddress.getByAddress(ipByteArray).getHostAddress();
                result = ipAddressStringValue;
                log.debug("WifiStatusProvider", "getWifiConnectedIpAddress(): converted, IP = " + ipAddressStringValue);
            } catch (UnknownHostException e) {
                log.debug("WifiStatusProvider", "getWifiConnectedIpAddress(): unable to get host address, IP = unknown");
                result = "";
            }
        } else {
            // ipAddressStringValue is still empty here, so a failed match returns an empty string.
            result = ipAddressStringValue;
        }

        return result;
    }

    /**
     * True when the Wi-Fi radio is enabled or the hotspot is on, whether or not any network is
     * joined.
     */
    public final boolean isWifiAvailable() {
        log.debug("WifiStatusProvider", "isWifiEnabled()=%b", wifiManager.isWifiEnabled());
        return wifiManager.isWifiEnabled() || isWifiApOn();
    }

    /**
     * Delegates to isWifiConnected, so it also refreshes lastSsid.
     */
    public final boolean isWifiOnly() {
        boolean result = isWifiConnected();
        log.debug("WifiStatusProvider", "isWifiOnly(): %b", result);
        return result;
    }

    /**
     * False when the manager is null, when there is no active network, or when that network is not
     * connected.
     */
    public final boolean isActiveNetworkConnected() {
        NetworkInfo networkInfo = null;
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return !(networkInfo == null || !networkInfo.isConnected());
    }

    /**
     * Checks the mobile network type specifically, whichever network is active, and treats absent
     * info as not connected.
     */
    public final boolean isMobileNetworkConnected() {
        boolean mobileAvail;
        NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (netInfo != null && netInfo.isConnected()) {
            mobileAvail = true;
        } else {
            mobileAvail = false;
        }
        return mobileAvail;
    }

    // Returns 1 when the given SSID is in the scan results, 2 when it is not, 3 when there are no results or the scan fails
    public final int getPreferredNetworkStatus(final String matchingSsid) {
        // The default 2 is also what comes back when wifiManager is null, because no scan is
        // attempted then.
        int preferredNetworkStatus = 2;
        try {
            if (wifiManager != null) {
                // startScan only requests a scan, so the results read right after it are whatever
                // the system currently holds.
                wifiManager.startScan();
                List<ScanResult> scanList = wifiManager.getScanResults();
                if (scanList != null && scanList.size() > 0) {
                    int sizeOfScan = scanList.size();
                    log.debug("WifiStatusProvider", "SizeOfScan=%d", sizeOfScan);
                    preferredNetworkStatus = 2;
                    for (int preferredNetwork = 0; preferredNetwork < scanList.size(); preferredNetwork++) {
                        String ssid = scanList.get(preferredNetwork).SSID;
                        // An empty matchingSsid never matches, giving 2. A null one throws here
                        // once results exist, and the catch turns that into 3.
                        if (!matchingSsid.isEmpty() && matchingSsid.equals(ssid)) {
                            preferredNetworkStatus = 1;
                            break;
                        }
                    }
                } else {
                        preferredNetworkStatus = 3;
                }
            }
        } catch (Exception ex) {
            log.debug("WifiStatusProvider", "Exception : wifi network list : " + ex.getMessage());
            preferredNetworkStatus = 3;
        }
        log.debug("WifiStatusProvider", "Preferred network status=%d", preferredNetworkStatus);
        return preferredNetworkStatus;
    }

    /**
     * Holds the SSID from the most recent isWifiConnected call, or empty before the first one.
     */
    public final String getLastSsid() {
        return lastSsid;
    }
}
