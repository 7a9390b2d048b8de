/*
 * Tracks whether a phone call is in progress, plus a roaming flag that is true only when the
 * network is roaming and the upload queue reports ready. listen takes both values from
 * TelephonyManager and registers for phone-state and service-state broadcasts through
 * MCTBroadcastManager. onReceive re-reads the relevant value on each broadcast and calls
 * callListeners with CALL or ROAMING only when that value changed. isRoaming returns the cached
 * flag.
 */
package com.bridato.syncdrive.android.model.util.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.bridato.syncdrive.android.model.transport.UploadQueueState;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TelephonyState extends AbstractStateReceiver {

    private final Context context;
    private final TelephonyManager telephonyManager;
    private final UploadQueueState uploadQueueState;
    /**
     * Both start false and are first set by listen.
     */
    private boolean roaming;
    private boolean calling;

    @Inject
    public TelephonyState(Context context, Log log, TelephonyManager telephonyManager, UploadQueueState uploadQueueState) {
        super(log);
        log.debug("cloud.util.listeners.TelephonyState", "TelephonyState()");
        this.context = context;
        this.telephonyManager = telephonyManager;
        this.uploadQueueState = uploadQueueState;
    }

    public final void listen() {
        log.debug("cloud.util.listeners.TelephonyState", "listen()");
        if (telephonyManager != null) {
            // Any state other than idle, that is ringing or off-hook, counts as calling.
            calling = (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE);
        }
        if (telephonyManager != null) {
            roaming = isRoamingAllowed(telephonyManager.isNetworkRoaming());
        }

        IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction("android.intent.action.SERVICE_STATE");
        MCTBroadcastManager.getInstance(context).registerReceiverGlobal(this, filter);
    }

    /**
     * Queue readiness is sampled only when this runs, so a change in the upload queue alone leaves
     * roaming stale until the next service-state broadcast or listen call.
     */
    private boolean isRoamingAllowed(boolean isRoaming) {
        return uploadQueueState.isReady() && isRoaming;
    }

    public final void forget() {
        log.debug("cloud.util.listeners.TelephonyState", "forget()");
        MCTBroadcastManager.getInstance(context).unregisterReceiverGlobal(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        log.debug("cloud.util.listeners.TelephonyState", "> onReceive(%s)", action);
        if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            // The call state is read from TelephonyManager rather than from the intent extras.
            boolean calling = telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
            if (calling != this.calling) {
                log.debug("cloud.util.listeners.TelephonyState", "mCalling = %b-->%b",
                        this.calling, calling);
                this.calling = calling;
                callListeners(Command.CALL, calling);
            }
        } else if ("android.intent.action.SERVICE_STATE".equals(action)) {
            boolean isRoaming = isRoamingAllowed(telephonyManager.isNetworkRoaming());
            // Listeners are posted only on a change, so repeated service-state broadcasts with the
            // same result send nothing.
            if (isRoaming != roaming) {
                roaming = isRoaming;
                callListeners(Command.ROAMING, isRoaming);
            }
        }
        log.debug("cloud.util.listeners.TelephonyState", "< onReceive()");
    }

    @Override
    protected final void notifyInitialState(AbstractStateReceiver.StateListener listener) {
    }

    public final boolean isRoaming() {
        return roaming;
    }

    @Override
    protected final void callListener(AbstractStateReceiver.StateListener listener, Object command, Object state) {
        if (state != null) {
            boolean flag = (Boolean) state;
            switch ((Command) command) {
                case CALL:
                    break;
                case ROAMING:
                    break;
            }
        }
    }

    private enum Command {
        CALL, ROAMING
    }

    public static interface Listener extends AbstractStateReceiver.StateListener {
    }
}
