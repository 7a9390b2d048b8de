package com.bridato.syncdrive.android.model.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.minonia.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds the three connectivity receivers that SyncDrive registers for the whole process: Wi-Fi
 * connection, mobile data connection and Wi-Fi radio state. Each keeps the last state it saw.
 */
@Singleton
public class WifiConnectionStateListener {

    private static final String TAG = "WifiConnectionStateListener";

    private final Log mLog;
    private final ConnectivityManager mConnectivityManager;
    private final WifiManager mWifiManager;

    private volatile boolean mWifiConnected;
    private volatile boolean mMobileConnected;
    private volatile boolean mWifiEnabled;

    private final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mWifiConnected = isConnected(ConnectivityManager.TYPE_WIFI);
            mLog.d(TAG, "wifi connected: %b", mWifiConnected);
        }
    };

    private final BroadcastReceiver mMobileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mMobileConnected = isConnected(ConnectivityManager.TYPE_MOBILE);
            mLog.d(TAG, "mobile connected: %b", mMobileConnected);
        }
    };

    private final BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mWifiEnabled = mWifiManager != null && mWifiManager.isWifiEnabled();
            mLog.d(TAG, "wifi enabled: %b", mWifiEnabled);
        }
    };

    @Inject
    public WifiConnectionStateListener(Log log, ConnectivityManager connectivityManager, WifiManager wifiManager) {
        mLog = log;
        mConnectivityManager = connectivityManager;
        mWifiManager = wifiManager;
    }

    private boolean isConnected(int type) {
        NetworkInfo info = mConnectivityManager == null ? null : mConnectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == type;
    }

    public BroadcastReceiver getWifiReceiver() {
        return mWifiReceiver;
    }

    public BroadcastReceiver getMobileReceiver() {
        return mMobileReceiver;
    }

    public BroadcastReceiver getWifiStateReceiver() {
        return mWifiStateReceiver;
    }

    public boolean isWifiConnected() {
        return mWifiConnected;
    }

    public boolean isMobileConnected() {
        return mMobileConnected;
    }

    public boolean isWifiEnabled() {
        return mWifiEnabled;
    }
}
