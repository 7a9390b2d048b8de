package com.minonia.mct.sdk.interfaces;

import android.content.ServiceConnection;

import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;

public interface MobileContentTransfer$ServiceConnectionListener {
        /**
         * Receives the ServiceConnection together with the bound service's remote interface.
         */
        void onServiceConnected2(ServiceConnection serviceConnection, TransferServiceRemoteInterface remoteInterface);
    }
