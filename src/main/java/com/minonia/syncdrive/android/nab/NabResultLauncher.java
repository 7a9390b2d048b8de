/*
 * Moves call outcomes onto the thread that built this launcher. Each post wraps the outcome in a
 * NabResult and sends it as an EVENT_CALL_RESULT message. NabResultLauncherHandler then calls
 * deliver on it.
 */
package com.minonia.syncdrive.android.nab;

import android.os.Handler;

import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;

import java.util.Map;

/**
 * This class provides an interface to notify the
 * result of a NAB operation, to the application
 *
 */
public class NabResultLauncher {

    private Handler mHandler;

    public NabResultLauncher() {
        // The Handler is built without an explicit Looper, so it binds to the constructing
        // thread's Looper. Callbacks run on that thread, and the thread must have a Looper.
        mHandler = new NabResultLauncherHandler(this);
    }

    public final void postResult(final NabResultHandler resultHandler,
            final NabActions action, final Map<String, Object> params) {
        // Can be called from any thread, since only sending the message happens here.
        mHandler.sendMessage(mHandler.obtainMessage(
                NabResultLauncherHandler.EVENT_CALL_RESULT, new NabResult(this,
                        resultHandler, action, params)));
    }

    public final void postFailure(final NabResultHandler resultHandler,
            final NabException nex) {
        mHandler.sendMessage(mHandler.obtainMessage(
                NabResultLauncherHandler.EVENT_CALL_RESULT, new NabResult(this,
                        resultHandler, nex)));
    }
}
