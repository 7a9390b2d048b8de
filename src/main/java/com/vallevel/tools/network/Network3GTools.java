package com.vallevel.tools.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * @class Network3GTools
 * 
 *        Toolset for 3G/2G network control.
 * 
 * @usage
 * 
 *        Creation of instance of this class should be done for the application
 *        context to avoid problems with context leaking.
 * 
 */
public class Network3GTools {

    private static final String TAG = "Network3GTools - ";
    /**
     * Always false because of "&& false", so every LOCAL_DEBUG block is left out of the build;
     * lines guarded only by CoreConfig.DEBUG still log.
     */
    private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;

    private static final String ENABLE_HIPRI = "enableHIPRI";

    /**
     * Flag of whether we are already in mobile connection mode. Should be true
     * for all calls between forceMobileConnectionForAddress and
     * restoreDefaultConnection
     */
    private boolean _isForceMobile = false;

    /**
     * Stays empty until a forced connection reaches the subtype check, and is cleared again when
     * restoreDefaultConnection succeeds.
     */
    private String _networkType = "";

    // Object, which may be used for changing of the network settings.
    private ConnectivityManager _connectivityManager = null;

    /**
     * Construct instance of the Network3GTools object.
     * 
     * @param context
     *            [in] - Application context. Recommended.
     */
    public Network3GTools(Context context) {
        _isForceMobile = false;

        // Can be null; every public method checks for that and then skips all network calls.
        _connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Returns whether the "Force Mobile Connection" mode is currently
     * considered active.
     * 
     * @return
     */
    public boolean isForceMobileConnection() {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, TAG + "isForceMobileConnection : " + this._isForceMobile);
        }
        return _isForceMobile;
    }

    /**
     * @return "gprs", "edge", "3g", "cdma", "4g", "unknwown", ""
     */
    public String getNetWorkType() {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, TAG + "getNetWorkType : " + this._networkType);
        }
        return _networkType;
    }

    /**
     * Tries to start "Force Mobile Connection" mode. In the case of success -
     * will try to reach the host from provided address to use mobile
     * connection.
     * 
     * @param address
     *            - the host, with which it is necessary to keep communication.
     */
    public void forceMobileConnectionForAddress(String address) {
        forceMobileConnectionForAddress(address, 60);
    }

    public void forceMobileConnectionForAddress(String address, int timeOutInSeconds) {

        /* ENABLE HIPRI */
        int inetInt = 0;

        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, TAG + "forceMobileConnectionForAddress : " + address);
        }

        // Reset flag, because now there is an attempt to change the
        // connection
        this._isForceMobile = false;

        if (this._connectivityManager == null) {
            Log.e(CoreConfig.logTag,
                    TAG + "forceMobileConnectionForAddress ConnectivityManager is null, cannot try to force a mobile connection");

            this._isForceMobile = false;
        } else {
            try {
                NetworkInfo mobileNetworkinfo = this._connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);

                if (mobileNetworkinfo != null) {

                    NetworkInfo.State state = mobileNetworkinfo.getState();

                    if (LOCAL_DEBUG) {
                        Log.d(CoreConfig.logTag, TAG + "TYPE_MOBILE_HIPRI network state: " + state);
                    }

                    // Only CONNECTED or CONNECTING count as already forced; later steps may still
                    // overwrite this value.
                    if ((NetworkInfo.State.CONNECTED.compareTo(state) == 0)
                            || (NetworkInfo.State.CONNECTING.compareTo(state) == 0)) {

                        // Mobile hipri is already connected or connecting.
                        this._isForceMobile = true;
                    }

                    // A result of -1 clears the flag and 0 sets it. Any other value leaves the
                    // flag as the state check left it. The route request below replaces all of
                    // these.
                    inetInt = this._connectivityManager
                            .startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, ENABLE_HIPRI);

                    if (LOCAL_DEBUG) {
                        Log.d(CoreConfig.logTag, TAG
                                + "forceMobileConnectionForAddress startUsingNetworkFeature for enableHIPRI result: "
                                + inetInt);
                    }

                    if (-1 == inetInt) {
                        if (CoreConfig.DEBUG) {
                            Log.d(CoreConfig.logTag, TAG
                                    + "forceMobileConnectionForAddress Wrong result of startUsingNetworkFeature, maybe problems");
                        }
                        this._isForceMobile = false;
                    }

                    if (inetInt == 0) {
                        if (CoreConfig.DEBUG) {
                            Log.d(CoreConfig.logTag, TAG
                                    + "forceMobileConnectionForAddress No need to perform additional network settings");
                        }
                        this._isForceMobile = true;
                    }

                    // Gives -1 when the host cannot be resolved. That value is still passed to
                    // requestRouteToHost.
                    int hostAddress = getHostAddress(address);

                    if (LOCAL_DEBUG) {
                        Log.d(CoreConfig.logTag,
                                TAG + "forceMobileConnectionForAddress host address transformation = " + hostAddress);
                    }

                    // Wait until mobile hipri is connected before requesting
                    // the route to the host; an interruption stops waiting
                    int counter = 0;
                    // Polls HIPRI once a second for up to timeOutInSeconds seconds. Once it is
                    // CONNECTED, waits one more second and stops. An interrupt also stops the
                    // wait. A timeout of 0 or less skips waiting.
                    while (counter < timeOutInSeconds) {
                        try {
                            if (NetworkInfo.State.CONNECTED.compareTo(this._connectivityManager.getNetworkInfo(
                                    ConnectivityManager.TYPE_MOBILE_HIPRI).getState()) != 0) {
                                Thread.sleep(1000);
                                counter++;
                                continue;
                            }
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // stop waiting
                        }
                        break;
                    }
                    // And lets hope to have the route added
                    this._isForceMobile = this._connectivityManager.requestRouteToHost(
                            ConnectivityManager.TYPE_MOBILE_HIPRI, hostAddress);
                    if (LOCAL_DEBUG) {
                        Log.d(CoreConfig.logTag, TAG
                                + "forceMobileConnectionForAddress requestRouteToHost result: " + this._isForceMobile);
                    }

                    if (_isForceMobile == false) {
                        if (CoreConfig.DEBUG) {
                            Log.d(CoreConfig.logTag,
                                    TAG + "Wrong requestRouteToHost result: expected true, but was false");
                        }
                    }

                    // Reads the subtype from the NetworkInfo taken before the wait, not from a
                    // fresh query.
                    int netSubtype = mobileNetworkinfo.getSubtype();
                    switch (netSubtype) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        _networkType = "gprs";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        _networkType = "edge";
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        _networkType = "cdma";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        _networkType = "3g";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        _networkType = "4g";
                        break;
                    default:
                        if (CoreConfig.DEBUG) {
                            Log.d(CoreConfig.logTag,
                                    TAG + "forceMobileConnectionForAddress: unknown mobile subtype = " + netSubtype);
                        }
                        _networkType = "unknwown";
                        break;
                    }
                } else {
                    Log.e(CoreConfig.logTag,
                            TAG + "forceMobileConnectionForAddress NetworkInfo is null, cannot try to force a mobile connection");
                    this._isForceMobile = false;
                }
            } catch (Exception e) {
                Log.e(CoreConfig.logTag, TAG + "forceMobileConnectionForAddress: exception ", e);
            }
        }
    }

    /**
     * Tries to switch off "Force Mobile Connection" mode from the request.
     * 
     * @return true if stopUsingNetworkFeature did not fail
     */
    public boolean restoreDefaultConnection() {

        boolean bResultOfRestoreConnection = false;

        if (this._connectivityManager == null) {
            Log.e(CoreConfig.logTag,
                    TAG + "restoreDefaultConnection ConnectivityManager is null, cannot try to force a mobile connection");
        } else {
            // Cleared first and set back to true only when stopUsingNetworkFeature reports -1.
            this._isForceMobile = false;

            int result = this._connectivityManager.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
                    ENABLE_HIPRI);

            if (LOCAL_DEBUG) {
                Log.d(CoreConfig.logTag, TAG + "restoreDefaultConnection for enableHIPRI result: " + result);
            }

            if (result == -1) {
                // In the case of error the connection will continue to
                // be in mobile mode.
                Log.e(CoreConfig.logTag, TAG + "restoreDefaultConnection stopUsingNetworkFeature failed");
                this._isForceMobile = true;
            } else {
                // The network type is reset only when the feature was released.
                _networkType = "";
                bResultOfRestoreConnection = true;
            }
        }

        return bResultOfRestoreConnection;
    }

    private static int getHostAddress(String urlString) {

        String sinkHostNameToRouteString = extractAddressFromUrl(urlString);
        String sourceUrlString = urlString;

        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, TAG + "Source address: " + sourceUrlString + " host address to route: "
                    + sinkHostNameToRouteString);
        }

        // If extraction yields an empty host, the whole input string is resolved instead.
        urlString = !TextUtils.isEmpty(sinkHostNameToRouteString) ? sinkHostNameToRouteString : urlString;

        // Can block on a DNS lookup, so the caller must not be on the UI thread.
        int sinkIPAddressToRoute = lookupHost(urlString);
        if (-1 == sinkIPAddressToRoute) {
            if (CoreConfig.DEBUG) {
                Log.d(CoreConfig.logTag, TAG + "Wrong host address transformation, result was -1");
            }
            sinkIPAddressToRoute = -1;
        }

        return sinkIPAddressToRoute;
    }

    private static String extractAddressFromUrl(String urlString) {

        String host = urlString;
        // Requires prot > 0, so a string starting with "://" keeps those characters.
        int prot = urlString.indexOf("://");

        // strip the scheme
        if (prot > 0) {
            host = urlString.substring(prot + 3);
        }

        int portSeparator = host.indexOf(':');
        if (portSeparator >= 0) {
            host = host.substring(0, portSeparator);
        }

        int pathSeparator = host.indexOf('/');
        if (pathSeparator >= 0) {
            host = host.substring(0, pathSeparator);
        }

        int questionMarkSeparator = host.indexOf('?');
        if (questionMarkSeparator >= 0) {
            host = host.substring(0, questionMarkSeparator);
        }

        return host;
    }

    /**
     * Resolves a host name and converts its address to an integer.
     * 
     * @usage Do not make any calls of this method directly from onCreate or
     *        other UI-thread method, since it can perform a DNS request.
     * 
     * @param hostName
     *            host name from which IP address will be taken for further
     *            mobile route switching.
     * 
     * @return int representation of ip-address, first byte in the lowest
     *         bits. (-1) for unknown host.
     */
    private static int lookupHost(String hostName) {
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(hostName);
        } catch (UnknownHostException e) {
            return -1;
        }
        byte[] addrBytes;
        int addr;
        addrBytes = inetAddress.getAddress();
        // Packs the first address byte into the lowest bits. For example, bytes 192,168,1,2 give
        // 0x0201A8C0.
        addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16) | ((addrBytes[1] & 0xff) << 8)
                | (addrBytes[0] & 0xff);
        return addr;
    }
}
