package com.minonia.syncdrive.android.nab.vox;

import android.content.Context;

import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.util.Log;

/**
 * Base of the NAB parts that run one operation at a time through the SDK: the pending observer
 * and its listener are kept until finishOperation, which the SDK callbacks call.
 */
abstract class BSDKAccessImpl implements SdkAccess.SdkListener {

    final Context context;
    final Log log;
    final SdkAccess sdkAccess;
    final Object lock = new Object();
    volatile boolean serviceConnected;

    IOperationObserver observer;
    CoreServiceListener listener;

    BSDKAccessImpl(Context context, Log log, SdkAccess sdkAccess) {
        this.context = context;
        this.log = log;
        this.sdkAccess = sdkAccess;
        sdkAccess.addListener(this);
    }

    /**
     * Detaches the pending listener, then tells the pending observer, once.
     */
    final synchronized void finishOperation(OperationResult result) {
        if (listener != null) {
            listener.disconnect();
            listener = null;
        }
        IOperationObserver pending = observer;
        observer = null;
        if (pending != null) {
            pending.onEnd(result);
        }
    }

    /**
     * When the SDK stops, a pending operation ends with code 3.
     */
    @Override
    public void onSdkStopped() {
        finishOperation(new OperationResult(3));
    }

    public void disconnect() {
        sdkAccess.removeListener(this);
        synchronized (this) {
            if (listener != null) {
                listener.disconnect();
                listener = null;
            }
            observer = null;
        }
    }
}
