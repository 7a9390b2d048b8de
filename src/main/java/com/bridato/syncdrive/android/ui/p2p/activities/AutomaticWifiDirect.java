package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

import com.bridato.syncdrive.android.ui.p2p.utils.WifiHotSpotManager;
import com.minonia.util.Log;

/**
 * Source side of Wi-Fi Direct pairing: creates a Wi-Fi Direct group so the target can join it,
 * and reports the group (network name and passphrase) and the Wi-Fi Direct on/off state to the
 * screen that owns it.
 */
public class AutomaticWifiDirect {

    private static final String TAG = "AutomaticWifiDirect";

    /** How the two phones were linked, as written to data collection. */
    public enum TransferMethods {
        FIXED_AP("fixed_ap"), WIFI_DIRECT("wifi_direct"), MCT_PAIRING_TYPE_OTG("otg");

        private final String value;

        TransferMethods(String value) {
            this.value = value;
        }

        public final String get() {
            return value;
        }
    }

    /** Callbacks to the owning screen, on the main thread. */
    public interface WifiDirectStatus {
        void onWifiDirectEnabledChanged(boolean enabled);

        void onGroupInfoAvailable(WifiP2pGroup group);
    }

    /** Set when the group could not be created or Wi-Fi Direct went off during a session. */
    private static boolean wifiDirectError = false;

    private final Context context;
    private final WifiDirectStatus status;
    private final WifiHotSpotManager hotSpotManager;
    private final Log log;
    private final WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private WifiP2pGroup groupInfo;
    private boolean busy;
    private boolean failed;
    private boolean receiverRegistered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                boolean enabled = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                        == WifiP2pManager.WIFI_P2P_STATE_ENABLED;
                if (!enabled && groupInfo != null) {
                    wifiDirectError = true;
                }
                status.onWifiDirectEnabledChanged(enabled);
                if (enabled && groupInfo == null && !busy) {
                    createGroup();
                }
            }
        }
    };

    public AutomaticWifiDirect(Context context, WifiHotSpotManager hotSpotManager, Log log) {
        this.context = context;
        this.status = (WifiDirectStatus) context;
        this.hotSpotManager = hotSpotManager;
        this.log = log;
        this.manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        wifiDirectError = false;
        if (manager == null) {
            failed = true;
        } else {
            channel = manager.initialize(context, context.getMainLooper(), null);
            createGroup();
        }
    }

    /** Before Android 5 the target can reach a Wi-Fi Direct group only while on Wi-Fi as well. */
    public static boolean requiresWifiConnection() {
        return Build.VERSION.SDK_INT < 21;
    }

    public static boolean isWifiDirectError() {
        return wifiDirectError;
    }

    private void createGroup() {
        if (manager == null || channel == null) {
            return;
        }
        busy = true;
        manager.createGroup(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                log.d(TAG, "group created");
                requestGroupInfo();
            }

            @Override
            public void onFailure(int reason) {
                log.d(TAG, "createGroup failed: %d", reason);
                // An existing group (BUSY) is reused.
                if (reason == WifiP2pManager.BUSY) {
                    requestGroupInfo();
                } else {
                    busy = false;
                    failed = true;
                    wifiDirectError = true;
                    status.onGroupInfoAvailable(null);
                }
            }
        });
    }

    private void requestGroupInfo() {
        manager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                groupInfo = group;
                busy = false;
                failed = group == null;
                status.onGroupInfoAvailable(group);
            }
        });
    }

    public final void resume() {
        if (!receiverRegistered) {
            context.registerReceiver(receiver, new IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION));
            receiverRegistered = true;
        }
    }

    public final void pause() {
        if (receiverRegistered) {
            context.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    public final boolean isBusy() {
        return busy;
    }

    public final boolean hasFailed() {
        return failed;
    }

    public final WifiP2pGroup getGroupInfo() {
        return groupInfo;
    }

    public final String getNetworkName() {
        return groupInfo != null ? groupInfo.getNetworkName() : null;
    }

    public final String getPassphrase() {
        return groupInfo != null ? groupInfo.getPassphrase() : null;
    }
}
