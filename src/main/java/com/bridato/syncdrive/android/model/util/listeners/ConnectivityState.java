/*
 * Tracks the type of the connected active network and tells listeners when it changes or drops.
 * listen records the current type and then registers for connectivity-change broadcasts through
 * MCTBroadcastManager, and forget unregisters. onReceive works out the new state, updates
 * lastNetworkType, and calls callListeners with CONNECTED plus the type, or with DISCONNECTED. The
 * base class then delivers these to callListener on the main thread.
 */
package com.bridato.syncdrive.android.model.util.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ConnectivityState extends AbstractStateReceiver{

    private final Context context;
    private final ConnectivityManager connectivityManager;
    /**
     * -1 means no connected network; otherwise it holds a ConnectivityManager type such as
     * TYPE_WIFI. A listener added while it is negative is told it is disconnected.
     */
    private int lastNetworkType = -1;

    @Inject
    public ConnectivityState(Context context, Log log, ConnectivityManager connectivityManager) {
        super(log);
        log.debug("cloud.util.listeners.ConnectivityState", "ConnectivityState()");
        this.context = context;
        this.connectivityManager = connectivityManager;
    }

    /**
     * The type is read before registering so that listeners added later get a correct initial
     * state. If nothing is connected, the existing value is kept.
     */
    public final void listen() {
        log.debug("cloud.util.listeners.ConnectivityState", "listen()");
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                lastNetworkType = networkInfo.getType();
            }
        }
        MCTBroadcastManager.getInstance(context).registerReceiverGlobal(this, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    public final void forget() {
        log.debug("cloud.util.listeners.ConnectivityState", "forget()");
        MCTBroadcastManager.getInstance(context).unregisterReceiverGlobal(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        log.debug("cloud.util.listeners.ConnectivityState", "> onReceive(%s)", action);
        if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            NetworkInfo networkInfo;
            // From Ice Cream Sandwich on, the active network is queried directly, and older
            // releases use the network info carried in the broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                networkInfo = connectivityManager.getActiveNetworkInfo();
            } else {
                networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            }
            if (networkInfo == null) {
                log.debug("cloud.util.listeners.ConnectivityState", "0, networkInfo==null");
            } else {
                log.debug("cloud.util.listeners.ConnectivityState", "0, networkInfo.type=%d, networkInfo.state=%s",
                        networkInfo.getType(), networkInfo.getState());
            }
            // If the chosen info is missing or not connected, the active network is asked again,
            // since another network may still be up.
            if (networkInfo == null || !networkInfo.isConnected()) {
                networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo == null) {
                    log.debug("cloud.util.listeners.ConnectivityState", "1, networkInfo==null");
                } else {
                    log.debug("cloud.util.listeners.ConnectivityState", "1, networkInfo.type=%d, networkInfo.state=%s",
                            networkInfo.getType(), networkInfo.getState());
                }
            }
            if (networkInfo != null && networkInfo.isConnected()) {
                int networkType = networkInfo.getType();
                log.debug("cloud.util.listeners.ConnectivityState", "activeNetworkType=%d", networkType);
                // CONNECTED fires only when the type differs. Moving from TYPE_MOBILE to TYPE_WIFI
                // fires it, but joining a second Wi-Fi network keeps TYPE_WIFI and fires nothing.
                if (lastNetworkType != networkType) {
                    log.debug("cloud.util.listeners.ConnectivityState", "network change: %d-->%d",
                            lastNetworkType, networkType);
                    lastNetworkType = networkType;
                    callListeners(ConnectivityState.Command.CONNECTED, networkType);
                }
            } else {
                // DISCONNECTED goes out on every such broadcast, even when lastNetworkType was
                // already -1.
                log.debug("cloud.util.listeners.ConnectivityState", "network change: %d--> -1", lastNetworkType);
                lastNetworkType = -1;
                callListeners(ConnectivityState.Command.DISCONNECTED, null);
            }
        }
        log.debug("cloud.util.listeners.ConnectivityState", "< onReceive()");
    }

    @Override
    protected final void notifyInitialState(AbstractStateReceiver.StateListener listener){
        if (lastNetworkType < 0) {
            ((ConnectivityState.Listener) listener).onDisconnected();
        } else {
            ((ConnectivityState.Listener) listener).onConnected(lastNetworkType);
        }
    }

    @Override
    protected final void callListener(AbstractStateReceiver.StateListener listener, Object command, Object state){
        // state arrives as a boxed Integer, and a CONNECTED command with null state calls no
        // listener method.
        switch ((Command) command) {
            case CONNECTED:
                if (state != null) {
                    int networkType = (int)state;
                    ConnectivityState.Listener l = (ConnectivityState.Listener) listener;
                    l.onConnected(networkType);
                }
                break;
            case DISCONNECTED:
                ((ConnectivityState.Listener) listener).onDisconnected();
                break;
        }
    }

    private enum Command {
        CONNECTED, DISCONNECTED
    }

    public static interface Listener extends AbstractStateReceiver.StateListener {
        void onConnected(int networkType);

        void onDisconnected();
    }
}
