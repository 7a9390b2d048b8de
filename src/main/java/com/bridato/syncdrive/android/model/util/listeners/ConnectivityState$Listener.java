package com.bridato.syncdrive.android.model.util.listeners;

/**
 * Callbacks arrive on the main thread.
 */
public interface ConnectivityState$Listener extends AbstractStateReceiver$StateListener {
    void onNetworkTypeChanged(int networkType);

    /**
     * Called after the network is lost, and for a new listener when there is no connection.
     */
    void onDisconnected2();
}
