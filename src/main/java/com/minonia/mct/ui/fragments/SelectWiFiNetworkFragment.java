/*
 * Lists nearby and saved Wi-Fi networks and connects the device to the one the user picks, or to a
 * white-listed one automatically. A broadcast receiver sends Wi-Fi intents to handleWifiIntent.
 * That method keeps the connection state, drives the Scanner handler, which asks for a scan every
 * 10 seconds while scans start, and rebuilds the list by merging configured networks with scan
 * results per SSID. Credentials for white-listed networks come from the host activity's
 * RoutersList. When a network has none, its details go back to the activity as a Bundle instead of
 * a connection attempt. The host activity is expected to implement
 * SelectWiFiNetworkFragmentInterface and FragmentsReplaceableInterface; otherwise the helper
 * lookups return null and those steps do nothing or receive null.
 */
package com.minonia.mct.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.R;
import com.minonia.mct.sdk.net.wifi.AccessPoint;
import com.minonia.mct.sdk.net.wifi.AutoConnectionHandler;
import com.minonia.mct.sdk.net.wifi.RoutersList;
import com.minonia.mct.ui.adapters.helpers.ViewHolder;
import com.minonia.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Updates arrive only between onResume, which registers the receiver, and onPause, which removes
 * it. wifiManager is set in onActivityCreated, and every path that uses it assumes that has
 * already happened.
 */
public class SelectWiFiNetworkFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Callbacks the host activity supplies. The fragment checks them with instanceof at each use,
     * so an activity that doesn't implement this gets no routers, preferences, auto-connection
     * handler or next-step callback.
     */
    public static interface SelectWiFiNetworkFragmentInterface {
        AutoConnectionHandler getAutoConnectionHandler();

        RoutersList getRoutersList();

        SharedPreferences getPreferences();

        void onNextClicked();

        /**
         * Called before connecting to a white-listed access point when data is managed automatically.
         */
        void onAutoConnectAttempt();
    }

    private static final String TAG = "SelectWiFiNetworkFragment";

    /**
     * Argument key for a WifiConfiguration that handleWifiIntent saves and tries to connect to on
     * each received intent. It is removed only after connectToAccessPoint returns true.
     */
    public final static String AP_WIFI_CONFIGURATION = "AP_WIFI_CONFIGURATION";

    /**
     * Set in the details Bundle from isAuthFailure(). As an argument it makes the save fallback
     * add the network again, and it is removed after the first attempt.
     */
    public final static String AP_IS_AUTH_ERROR = "AP_IS_AUTH_ERROR";

    /**
     * Bundle keys filled by connectToAccessPoint when a point lacks usable credentials. A network
     * id of -1 is treated by the fallback paths as a network not yet added.
     */
    public final static String AP_NETWORK_ID = "AP_NETWORK_ID";

    public final static String AP_SSID = "AP_SSID";

    public final static String AP_SIGNAL = "AP_SIGNAL";

    public final static String AP_SECURITY = "AP_SECURITY";

    public final static String AP_SECURITY_INT = "AP_SECURITY_INT";

    /**
     * Maps a key to a list of values and keeps duplicates. Here it groups access points by SSID so
     * that several configurations or scan results with one SSID can be matched.
     */
    public class Multimap<K, V> {

        private final HashMap<K, List<V>> valuesByKey;

        protected Multimap() {
            valuesByKey = new HashMap<K, List<V>>();
        }

        final List<V> getValues(K key) {
            final List<V> values = valuesByKey.get(key);
            // A missing key yields a shared immutable empty list, so callers may iterate over the
            // result but must not add to it; addValue is the only way to insert.
            return (values == null) ? Collections.<V>emptyList() : values;
        }

        final void addValue(K key, V value) {
            List<V> values = valuesByKey.get(key);
            if (values == null) {
                // The list for a key is created on its first insert, and later values for that key
                // are appended in insertion order.
                values = new ArrayList<V>(3);
                valuesByKey.put(key, values);
            }
            values.add(value);
        }
    }

    /**
     * Backs the network list with its own copy of the points. After setAccessPoints or clearItems
     * the caller must call notifyDataSetChanged, as refreshAccessPoints and resetList do.
     */
    public class AccessPointsAdapter extends BaseAdapter {

        protected Vector<AccessPoint> accessPoints;

        protected LayoutInflater inflater;

        protected Context context;

        public AccessPointsAdapter(Context context, LayoutInflater inflater) {
            this.accessPoints = new Vector<AccessPoint>();

            this.context = context;

            this.inflater = inflater;
        }

        public final void setAccessPoints(List<AccessPoint> accessPoints) {
            this.accessPoints.clear();
            this.accessPoints.addAll(accessPoints);
        }

        public final void clearItems() {
            this.accessPoints.clear();
        }

        @Override
        public int getCount() {
            return this.accessPoints.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions at or past the end return null, and getView and onItemClick skip a null
            // item.
            return (position < getCount()) ? this.accessPoints.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = convertView;
            // A recycled row reuses the holder stored in its tag. A fresh row is inflated, its
            // child views are looked up once, and they are cached in the tag.
            if (view != null && view.getTag() != null) {
                holder = (ViewHolder) view.getTag();
            } else {
                holder = new ViewHolder();
                view = this.inflater.inflate(R.layout.k, null);

                holder.icon = (ImageView) view.findViewById(R.id.S);
                holder.container = view.findViewById(R.id.p);
                holder.title = (TextView) view.findViewById(R.id.O);
                holder.summary = (TextView) view.findViewById(R.id.M);
                holder.date = (TextView) view.findViewById(R.id.N);

                view.setTag(holder);
            }

            AccessPoint accessPoint = (AccessPoint) getItem(position);
            if (accessPoint != null) {
                // Disabled points are drawn at alpha 100 of 255 and lose their background. Because
                // withAlpha replaces the alpha of the current colours, a recycled row that showed
                // a disabled point goes back to 255 when it shows an enabled one.
                int alpha = 255;
                if (!accessPoint.isDisabled()) {
                    if (holder.container != null) {
                        holder.container.setBackgroundResource(R.drawable.g);
                    }
                } else {
                    alpha = 100;
                    if (holder.container != null) {
                        holder.container.setBackgroundDrawable(null);
                    }
                }
                if (holder.title != null) {
                    ColorStateList c = holder.title.getTextColors();
                    holder.title.setTextColor(c.withAlpha(alpha));
                    holder.title.setText(accessPoint.getSsid());
                }
                if (holder.summary != null) {
                    ColorStateList c = holder.summary.getTextColors();
                    holder.summary.setTextColor(c.withAlpha(alpha));
                    holder.summary.setText(accessPoint.getSummary());
                }
                if (holder.icon != null) {
                    accessPoint.setSignalIcon(holder.icon);
                    holder.icon.setAlpha(alpha);
                }
                if (holder.date != null) {
                    String date = accessPoint.getDate();
                    // The date view is set to GONE when the point has no date, so rows without one
                    // reserve no space for it.
                    if (!TextUtils.isEmpty(date)) {
                        holder.date.setVisibility(View.VISIBLE);
                        holder.date.setText(date);
                    } else {
                        holder.date.setVisibility(View.GONE);
                    }
                }
            }

            return view;
        }
    }

    /**
     * Connects to pendingPoint when it is white-listed, has signal and isn't already connected. It
     * first fills the point's configuration from the routers list, then connects only if that gave
     * usable credentials: security 0 needs none, 1 needs wepKeys and 2 needs a non-empty
     * preSharedKey. Any other security value is skipped. The whole body runs while holding this
     * runnable's own lock.
     */
    public final class AutoConnectionRunnable implements Runnable {

        AccessPoint pendingPoint;

        protected AutoConnectionRunnable() {
        }

        public final void run() {
            synchronized (this) {
                AccessPoint statePoint = pendingPoint;
                if (statePoint != null) {
                    logMessage(TAG, "autoConnectHandler.run(%s)", pendingPoint.getSsid());
                    if (statePoint.isConnected()
                            || !statePoint.isWhiteListed()
                            || !statePoint.hasSignal()) {
                        logMessage(TAG, "autoConnectHandler.run(%s), fail! isConnected: %b, isWhiteListed: %b, isReachable: %b",
                                pendingPoint.getSsid(),
                                statePoint.isConnected(),
                                statePoint.isWhiteListed(),
                                statePoint.hasSignal());
                    } else {
                        buildWifiConfiguration(statePoint);
                        // Worked example: a security 2 point with router password "abc" ends with
                        // preSharedKey "\"abc\"" and is connected. With no stored password and no
                        // earlier key, the key stays empty and the attempt is logged as skipped.
                        if (statePoint.getSecurity() == 0
                                || (statePoint.getSecurity() == 1 && statePoint.getWifiConfig().wepKeys != null)
                                || (statePoint.getSecurity() == 2 && !TextUtils.isEmpty(statePoint.getWifiConfig().preSharedKey))) {
                            logMessage(TAG, "autoConnectHandler.run(%s) connectToAccessPoint()", pendingPoint.getSsid());
                            connectToAccessPoint(statePoint);
                        } else {
                            logMessage(TAG, "autoConnectHandler.run(%s) skip connectToAccessPoint()", pendingPoint.getSsid());
                        }
                    }
                }

            }
        }
    }

    /**
     * Handler that asks for a Wi-Fi scan on message 0 and posts the message again 10000 ms later
     * while scans start. It is built in a field initialiser with the default Handler constructor,
     * so it runs on the thread that created the fragment.
     */
    @SuppressLint("HandlerLeak")
    class Scanner extends Handler {

        private int retryCount = 0;

        private Scanner() {
        }

        public final void startScanning() {
            // At most one message 0 is queued, so repeated calls from updateDetailedState don't
            // stack scan loops.
            if (!hasMessages(0)) {
                sendEmptyMessage(0);
            }
        }

        public final void stopScanning() {
            // Removing message 0 ends the loop; the next startScanning restarts it at once.
            retryCount = 0;
            removeMessages(0);
        }

        @Override
        public void handleMessage(Message message) {
            // A null wifiManager counts as a failed scan.
            if (wifiManager != null && wifiManager.startScan()) {
                retryCount = 0;
            } else if (++retryCount >= 1) {
                retryCount = 0;
                // We already retried the limit number of times. Give up
                // until next time.
                Activity activity = getActivity();
                if (activity != null) {
                    Toast.makeText(activity, R.string.wifi_scan_failed, Toast.LENGTH_LONG).show();
                }
                return;
            }

            sendEmptyMessageDelayed(0, 10000);
        }

    }


    /**
     * Holds the last isConnected() from NETWORK_STATE_CHANGED. It decides whether supplicant
     * states are applied and gates the next button.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);

    private final AtomicBoolean connectRequested = new AtomicBoolean(false);

    protected ListView accessPointList;

    protected Button nextButton;

    protected TextView emptyText;

    protected WifiManager wifiManager;

    /**
     * The last connection info and detailed state, applied to every list entry. Both are cleared
     * when Wi-Fi leaves the enabled state, and an update with a null state keeps the previous
     * detailed state.
     */
    private WifiInfo connectionInfo;

    private NetworkInfo.DetailedState detailedState;

    private AccessPointsAdapter adapter;

    protected TextView countText;

    /**
     * Read from the arguments in onCreate. When true, connecting to a white-listed point first
     * asks the auto-connection handler to turn mobile data off.
     */
    private boolean autoManageData = false;

    private boolean showConnectionErrorText = false;

    /**
     * When true, setNextEnabled never changes the button.
     */
    private boolean wifiAlwaysEnabledNext = false;

    /**
     * Its posted callbacks are removed in onDestroy so none run after the fragment is destroyed.
     */
    protected final Handler uiHandler = new Handler();

    protected final AutoConnectionRunnable autoConnectRunnable = new AutoConnectionRunnable();

    private final IntentFilter intentFilter = new IntentFilter();

    /**
     * Listens for intents from Wi-Fi
     */
    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            handleWifiIntent(intent);
        }
    };

    private final Scanner scanner = new Scanner();

    /**
     * Three actions are given as literal strings rather than WifiManager constants. Every received
     * action still reaches the pending-configuration step at the end of handleWifiIntent,
     * including the network-ids one, which has no branch of its own there.
     */
    public SelectWiFiNetworkFragment() {
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction("android.net.wifi.NETWORK_IDS_CHANGED");
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

        intentFilter.addAction("android.net.wifi.CONFIGURED_NETWORKS_CHANGE");
        intentFilter.addAction("android.net.wifi.LINK_CONFIGURATION_CHANGED");

        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three flags stay false when their key is absent.
        if (getArguments() != null) {
            autoManageData = getArguments().getBoolean("mct_auto_manage_data");
            showConnectionErrorText = getArguments().getBoolean("mct_enable_wifi_conn_error_text");
            wifiAlwaysEnabledNext = getArguments().getBoolean("mct_wifi_always_enabled_next_button", wifiAlwaysEnabledNext);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        // Without a container no view is built and every view field stays null, which later code
        // checks before use.
        if (container != null) {
            view = inflater.inflate(R.layout.mct_wifi_select, null);
            countText = (TextView) view.findViewById(R.id.aa);
            accessPointList = (ListView) view.findViewById(R.id.Z);
            adapter = new AccessPointsAdapter(getActivity().getApplicationContext(), inflater);
            accessPointList.setAdapter(adapter);
            accessPointList.setOnItemClickListener(this);
            accessPointList.setOnItemLongClickListener(this);

            emptyText = (TextView) view.findViewById(R.id.j);
            accessPointList.setEmptyView(emptyText);

            View helpBtn = view.findViewById(R.id.a);
            helpBtn.setOnClickListener(this);

            Button refreshBtn = (Button) view.findViewById(R.id.Q);
            refreshBtn.setOnClickListener(this);

            nextButton = (Button) view.findViewById(R.id.J);
            nextButton.setOnClickListener(this);

            // Next starts disabled until updateDetailedState sees a connected list entry and a
            // connected network state.
            setNextEnabled(false);
        }

        return view;
    }

    private void setNextEnabled(boolean enabled) {
        if (nextButton != null && !wifiAlwaysEnabledNext) {
            nextButton.setEnabled(enabled);
        }
    }

    @Override
    public void onClick(View v) {
        // A click on the view stored as refreshBtn restarts the scan loop at once, only while
        // Wi-Fi is on: any delayed message is dropped and a new one is posted.
        if (v.getId() == R.id.Q) {
            if (wifiManager.isWifiEnabled()) {
                scanner.removeMessages(0);
                scanner.sendEmptyMessage(0);
            }
        } else if (v.getId() == R.id.J) {
            FragmentActivity activity = getActivity();
            if (activity instanceof SelectWiFiNetworkFragmentInterface) {
                ((SelectWiFiNetworkFragmentInterface) activity).onNextClicked();
            }
        } else if (v.getId() == R.id.a) {
            // The view stored as helpBtn sends an empty Bundle to the activity through
            // requestFragmentReplace.
            requestFragmentReplace(new Bundle());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter != null) {
            AccessPoint point = (AccessPoint) adapter.getItem(position);
            if (point == null) {
                return;
            }
            if (point.isWhiteListed()) {
                // For white-listed points, a configuration is built from the routers list when
                // none exists yet or it has no key. In the other cases the existing keys are kept.
                if (point.getWifiConfig() == null
                        || (point.getSecurity() == 1 && point.getWifiConfig().wepKeys == null)
                        || (point.getSecurity() == 2 && TextUtils.isEmpty(point.getWifiConfig().preSharedKey))) {
                    buildWifiConfiguration(point);
                }
            }
            connectRequested.set(true);
            // connectToAccessPoint either starts the connection or, when the point lacks
            // credentials, passes its details to the activity.
            connectToAccessPoint(point);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    /**
     * Returns true only when a connection attempt was issued, meaning the reflective connect call
     * returned without throwing or the fallback reconnect() reported true. Null, disabled and
     * already-connected points return false and nothing is done.
     */
    protected final boolean connectToAccessPoint(AccessPoint point) {
        if (point == null || point.isDisabled() || point.isConnected()) {
            return false;
        }

        // Security 0 gets its configuration from createWifiConfig before the check below, which
        // would otherwise send a point without one to the details hand-off.
        if (point.getSecurity() == 0) {
            point.createWifiConfig();
        }

        // Without usable credentials, hand the access point details over instead of connecting
        if (point.isAuthFailure() || point.getWifiConfig() == null
                || (point.getSecurity() == 1 && point.getWifiConfig().wepKeys == null)
                || (point.getSecurity() == 2 && TextUtils.isEmpty(point.getWifiConfig().preSharedKey))) {
            // The activity receives these details as a result. Returning false tells callers such
            // as handleWifiIntent that nothing was connected.
            Bundle b = new Bundle();
            b.putString(AP_SSID, point.getSsid());
            b.putString(AP_SECURITY, point.getSecuritySummary());
            b.putInt(AP_SECURITY_INT, point.getSecurityType());
            b.putInt(AP_NETWORK_ID, point.getNetworkId());
            b.putInt(AP_SIGNAL, point.getSignalLevel());
            b.putBoolean(AP_IS_AUTH_ERROR, point.isAuthFailure());
            requestFragmentReplace(b);
            return false;
        }

        logMessage(TAG, "connectToAccessPoint(%s)", point.getSsid());

        boolean connected = false;

        // The current network is dropped first, on both the reflective and the fallback path.
        wifiManager.disconnect();
        try {
            // Hidden WifiManager.connect(WifiConfiguration, ActionListener)
            Method me;
            me = WifiManager.class.getDeclaredMethod("connect", new Class[]{
                    WifiConfiguration.class,
                    Class.forName("android.net.wifi.WifiManager$ActionListener")
            });
            me.setAccessible(true);

            // For a white-listed point with auto-managed data, mobile data is switched off through
            // the handler, and the activity is told only when that switch reports success. Both
            // happen before the connect call.
            if (point.isWhiteListed()) {
                AutoConnectionHandler acHandler = null;
                FragmentActivity activity = getActivity();
                if (activity instanceof SelectWiFiNetworkFragmentInterface) {
                    acHandler = ((SelectWiFiNetworkFragmentInterface) activity).getAutoConnectionHandler();
                }
                if (acHandler != null) {
                    if (autoManageData && acHandler.setMobileDataEnabled(false)) {
                        activity = getActivity();
                        if (activity instanceof SelectWiFiNetworkFragmentInterface) {
                            ((SelectWiFiNetworkFragmentInterface) activity).onAutoConnectAttempt();
                        }
                    }
                }
            }

            // A null listener is passed, so no result callback arrives; success here means only
            // that the call didn't throw.
            me.invoke(wifiManager, point.getWifiConfig(), null);

            connected = true;
        } catch (Exception ex) {
            // Any exception leads to this fallback, whether from the method lookup, the
            // auto-connection handler or the invoke itself.
            logMessage(TAG, "Can't find connect() method fall back to normal flow");

            // Id -1 means WifiManager doesn't know the configuration yet, so it is added and saved
            // before being enabled. Passing true to enableNetwork also disables the other
            // networks.
            if (point.getNetworkId() == -1) {
                point.setNetworkId(wifiManager.addNetwork(point.getWifiConfig()));
                wifiManager.saveConfiguration();
            }
            wifiManager.enableNetwork(point.getNetworkId(), true);
            connected = wifiManager.reconnect();
        }

        return connected;
    }

    private void updateCountText(int count) {
        if (count > 0) {
            countText.setText(R.string.wifi_networks_found);
        } else {
            countText.setText(R.string.wifi_no_networks_found);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Obtained here rather than in onCreate. onResume, which is the first to use it, comes
        // after onActivityCreated in the fragment lifecycle.
        this.wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void onDestroy() {
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing straight after registering shows current data without waiting for the next
        // broadcast.
        MCTBroadcastManager.getInstance(getActivity()).registerReceiverGlobal(wifiReceiver, intentFilter);
        refreshAccessPoints();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering and stopping the scan loop together means no scans or list updates run
        // while the fragment is paused.
        MCTBroadcastManager.getInstance(getActivity()).unregisterReceiverGlobal(wifiReceiver);
        scanner.stopScanning();
    }

    /**
     * Fills the point's configuration with the quoted SSID, the network id and the key stored for
     * that SSID in the routers list, creating and attaching a configuration if the point has none.
     * It returns the same object the point holds. For an unknown security value it returns null,
     * although a newly created configuration stays attached to the point.
     */
    protected final WifiConfiguration buildWifiConfiguration(AccessPoint point) {
        WifiConfiguration config = null;
        if (point.getWifiConfig() != null) {
            config = point.getWifiConfig();
        } else {
            config = new WifiConfiguration();
            point.setWifiConfig(config);
        }
        final int security = point.getSecurity();

        if (!TextUtils.isEmpty(point.getSsid())) {
            config.SSID = AccessPoint.quoteSsid(point.getSsid());
            config.networkId = point.getNetworkId();
        }

        // With no routers list the password stays empty and no key is written, so any existing
        // keys remain.
        String password = "";
        RoutersList routers = getRouters();
        if (routers != null) {
            password = routers.getPassword(point.getSsid());
        }

        switch (security) {
            case 0:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;

            case 1:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

                if (!TextUtils.isEmpty(password)) {
                    // Worked example: "0123456789" has length 10 and is all hex, so it is stored
                    // as it is. "secret" is wrapped in quotes and stored as "\"secret\"".
                    int length = password.length();
                    // WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
                    if ((length == 10 || length == 26 || length == 58)
                            && password.matches("[0-9A-Fa-f]*")) {
                        config.wepKeys[0] = password;
                    } else {
                        config.wepKeys[0] = '"' + password + '"';
                    }
                }
                break;

            case 2:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                if (!TextUtils.isEmpty(password)) {
                    // Exactly 64 hex digits are used as a raw key. Anything else, such as a
                    // 63-character hex string, is wrapped in quotes as a passphrase.
                    if (password.matches("[0-9A-Fa-f]{64}")) {
                        config.preSharedKey = password;
                    } else {
                        config.preSharedKey = '"' + password + '"';
                    }
                }
                break;
            // Security 3 gets only the SSID and network id, with no key management bits.
            case 3:
                break;
            default:
                config = null;
                break;
        }

        return config;
    }

    /**
     * Dispatches on the intent action to update scanning, connection state and the list. Then, for
     * every action, it tries the configuration passed in AP_WIFI_CONFIGURATION.
     */
    protected final void handleWifiIntent(Intent intent) {
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            switch (state) {
                case WifiManager.WIFI_STATE_DISABLED:
                    // Turning Wi-Fi off clears the list and shows the turned-off text. The other
                    // states that aren't enabled only drop the connection info and stop scanning.
                    resetList();
                    connectionInfo = null;
                    detailedState = null;
                    scanner.stopScanning();
                    break;

                case WifiManager.WIFI_STATE_ENABLED:
                    scanner.startScanning();
                    break;

                case WifiManager.WIFI_STATE_ENABLING:
                case WifiManager.WIFI_STATE_DISABLING:
                case WifiManager.WIFI_STATE_UNKNOWN:
                default:
                    connectionInfo = null;
                    detailedState = null;
                    scanner.stopScanning();
                    break;
            }
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)
                || "android.net.wifi.CONFIGURED_NETWORKS_CHANGE".equals(action)
                || "android.net.wifi.LINK_CONFIGURATION_CHANGED".equals(action)) {
            refreshAccessPoints();
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            // Before a connection is up, supplicant states are turned into detailed states. Once
            // connected, null is passed so the state taken from the network-state broadcast isn't
            // overwritten.
            if (!connected.get()) {
                updateDetailedState(WifiInfo.getDetailedStateOf(state));
            } else {
                updateDetailedState((NetworkInfo.DetailedState) null);
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // The flag is set and the list rebuilt before updateDetailedState, so its next-button
            // check sees the new connection state and the current entries.
            connected.set(info.isConnected());
            refreshAccessPoints();
            updateDetailedState(info.getDetailedState());
        } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
            // A null state only reads the connection info again and reapplies the stored state to
            // the entries.
            updateDetailedState((NetworkInfo.DetailedState) null);
        }


        if (getArguments() != null) {
            final WifiConfiguration wifiConfiguration = getArguments().getParcelable(AP_WIFI_CONFIGURATION);
            if (wifiConfiguration != null) {
                // The hidden save call is tried first by reflection. If that fails, the network is
                // added and saved directly, but only for an auth error or a configuration without
                // an id.
                try {
                    // Hidden WifiManager.save(WifiConfiguration, ActionListener)
                    Method me;
                    me = WifiManager.class.getDeclaredMethod("save", new Class[]{
                            WifiConfiguration.class,
                            Class.forName("android.net.wifi.WifiManager$ActionListener")});
                    me.setAccessible(true);
                    me.invoke(wifiManager, wifiConfiguration, null);
                } catch (Exception ex) {
                    logMessage(TAG, "Can't find save() method");
                    if (getArguments().getBoolean(AP_IS_AUTH_ERROR) || wifiConfiguration.networkId == -1) {
                        wifiConfiguration.networkId = wifiManager.addNetwork(wifiConfiguration);
                        wifiManager.saveConfiguration();
                    }
                }

                // Removing the auth flag means later intents won't add the network again for that
                // reason.
                getArguments().remove(AP_IS_AUTH_ERROR);

                Activity activity = getActivity();
                if (activity != null) {
                    AccessPoint point = new AccessPoint(activity.getApplicationContext(), getLogger(),
                            loadPreferences(), showConnectionErrorText, wifiConfiguration);
                    attachRouterInfo(point);
                    connectRequested.set(true);
                    // The configuration stays in the arguments until a connect call returns true,
                    // so each later Wi-Fi intent retries it, save step included.
                    if (connectToAccessPoint(point)) {
                        getArguments().remove(AP_WIFI_CONFIGURATION);
                    }
                }
            }
        }
    }

    /**
     * Pushes the latest connection info and detailed state to every listed point. The next button
     * is enabled only when some point reports connected and the last network-state broadcast said
     * connected.
     */
    private void updateDetailedState(NetworkInfo.DetailedState state) {
        if (!wifiManager.isWifiEnabled()) {
            scanner.stopScanning();
            return;
        }
        // Scanning pauses while an IP address is being obtained and resumes for any other state,
        // null included.
        if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
            scanner.stopScanning();
        } else {
            scanner.startScanning();
        }

        connectionInfo = wifiManager.getConnectionInfo();
        boolean connected = false;
        // A null state keeps the previous detailedState, so RSSI updates and supplicant updates
        // after connecting don't erase it.
        if (state != null) {
            detailedState = state;
        }

        if (adapter != null) {
            for (int i = adapter.getCount() - 1; i >= 0; i--) {
                AccessPoint point = (AccessPoint) adapter.getItem(i);
                if (point != null) {
                    point.updateConnection(connectionInfo, detailedState, adapter);
                    if (point.isConnected()) {
                        connected = true;
                    }
                }
            }

            // Worked example: a point reporting connected while this.connected is still false,
            // because no NETWORK_STATE_CHANGED has arrived yet, leaves next disabled.
            setNextEnabled(connected && this.connected.get());
        }
    }

    /**
     * Refreshes the list of Wi-Fi access points with the most recent data
     * available from the WifiManager.
     */
    private void refreshAccessPoints() {
        if (getActivity() == null) {
            return;
        }

        // Only the enabled state rebuilds the list. Enabling clears it without the turned-off
        // text, disabling and disabled reset it, and unknown changes nothing.
        switch (wifiManager.getWifiState()) {
            case WifiManager.WIFI_STATE_DISABLING:
                resetList();
                break;

            case WifiManager.WIFI_STATE_ENABLED:
                if (emptyText != null) {
                    emptyText.setText(R.string.wifi_looking_for_networks);
                }

                if (adapter != null) {

                    Context context = getActivity().getBaseContext();
                    ArrayList<AccessPoint> points = new ArrayList<AccessPoint>();
                    final Multimap<String, AccessPoint> apsBySsid = new Multimap<String, AccessPoint>();

                    // Configured networks go in first, each indexed by SSID, so that scan results
                    // can merge into them.
                    final List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
                    if (configured != null) {
                        for (WifiConfiguration config : configured) {
                            AccessPoint point = new AccessPoint(context, getLogger(),
                                    loadPreferences(), showConnectionErrorText, config);
                            point.updateConnection(connectionInfo, detailedState, adapter);
                            points.add(point);
                            attachRouterInfo(point);
                            apsBySsid.addValue(point.getSsid(), point);
                        }
                    }

                    final List<ScanResult> results = wifiManager.getScanResults();
                    if (results != null) {
                        for (ScanResult result : results) {
                            // Results without an SSID and ad-hoc ([IBSS]) networks are left out.
                            if (result.SSID == null || result.SSID.length() == 0 || result.capabilities.contains("[IBSS]")) {
                                continue;
                            }

                            // A scan result updates every point with its SSID that accepts it, and
                            // a new point is made only when none does. That new point is indexed
                            // too, so a second result for SSID "Home" calls updateFromScan on the
                            // point made for the first.
                            boolean found = false;
                            for (AccessPoint accessPoint : apsBySsid.getValues(result.SSID)) {
                                if (accessPoint.updateFromScan(result, adapter)) {
                                    found = true;
                                }
                            }

                            if (!found) {
                                AccessPoint point = new AccessPoint(context, getLogger(),
                                        loadPreferences(), showConnectionErrorText, result);
                                points.add(point);
                                attachRouterInfo(point);
                                apsBySsid.addValue(point.getSsid(), point);
                            }
                        }
                    }

                    // Sorting uses AccessPoint's own ordering. The count text only tells zero
                    // apart from non-zero.
                    Collections.sort(points);
                    updateCountText(points.size());
                    adapter.setAccessPoints(points);
                    adapter.notifyDataSetChanged();
                } else if (countText != null) {
                    updateCountText(0);
                }
                break;

            case WifiManager.WIFI_STATE_ENABLING:
                if (adapter != null) {
                    adapter.clearItems();
                    adapter.notifyDataSetChanged();
                }
                break;

            case WifiManager.WIFI_STATE_DISABLED:
                resetList();
                break;

            case WifiManager.WIFI_STATE_UNKNOWN:
            default:
        }
    }

    /**
     * Empties the list, shows the turned-off text and disables next.
     */
    private void resetList() {
        if (adapter != null) {
            adapter.clearItems();
            adapter.notifyDataSetChanged();
        }
        if (emptyText != null) {
            emptyText.setText(R.string.wifi_turned_off);
        }
        setNextEnabled(false);
    }

    /**
     * Hands a result Bundle to the activity when it implements FragmentsReplaceableInterface;
     * otherwise the call does nothing.
     */
    private void requestFragmentReplace(Bundle extras) {
        final FragmentActivity activity = getActivity();
        if (activity instanceof FragmentsReplaceableInterface) {
            ((FragmentsReplaceableInterface) activity).returnResult(extras);
        }
    }

    /**
     * Looks up the router entry and details by SSID. Without a routers list the point is left
     * unchanged.
     */
    private void attachRouterInfo(AccessPoint ap) {
        RoutersList routersList = getRouters();
        if (routersList != null) {
            ap.setRouterEntry(routersList.getRouterEntry(ap.getSsid()));
            ap.setRouterDetails(routersList.getRouterDetails(ap.getSsid()));
        }
    }

    /**
     * Returns null when the fragment is detached or the activity doesn't implement
     * FragmentsReplaceableInterface; logMessage then drops the message.
     */
    private Log getLogger() {
        final FragmentActivity activity = getActivity();
        return activity instanceof FragmentsReplaceableInterface ? ((FragmentsReplaceableInterface) activity).getLogger() : null;
    }

    private void logMessage(String tag, String msg, Object... args) {
        final Log logger = getLogger();
        if (logger != null) {
            logger.log(tag, msg, args);
        }
    }

    /**
     * Returns null when the fragment is detached or the activity doesn't implement the fragment's
     * interface, and that null is passed on to each new AccessPoint.
     */
    private SharedPreferences loadPreferences() {
        final FragmentActivity activity = getActivity();
        return activity instanceof SelectWiFiNetworkFragmentInterface
                ? ((SelectWiFiNetworkFragmentInterface) activity).getPreferences()
                : null;
    }

    /**
     * Returns null in the same cases. buildWifiConfiguration and attachRouterInfo then skip their
     * router lookups.
     */
    private RoutersList getRouters() {
        final FragmentActivity activity = getActivity();
        return activity instanceof SelectWiFiNetworkFragmentInterface
                ? ((SelectWiFiNetworkFragmentInterface) activity).getRoutersList()
                : null;
    }
}
