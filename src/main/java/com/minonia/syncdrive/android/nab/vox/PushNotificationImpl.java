/*
 * Wraps the SDK's push-notification service for the NAB API, on top of BSDKAccessImpl, which
 * supplies log, sdkAccess, observer and finishOperation. A nested PushNotificationListener waits
 * for the PUSH_NOTIFICATION_PROCESSING state and unregisters itself. It then turns that event's
 * error code and command into an OperationResult and hands it to finishOperation. disconnect runs
 * the base disconnect and then unregisters and drops any listener.
 */
package com.minonia.syncdrive.android.nab.vox;

import android.content.Context;

import com.minonia.syncdrive.android.nab.api.PushNotificationApi;
import com.minonia.util.Log;
import com.vallevel.api.pushnotification.PushNotificationCmd;
import com.vallevel.api.pushnotification.PushNotificationException;
import com.vallevel.api.pushnotification.PushNotificationObserver;
import com.vallevel.api.pushnotification.PushNotificationRetCode;
import com.vallevel.api.pushnotification.PushNotificationState;
import com.vallevel.api.pushnotification.PushNotificationStateKey;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import java.util.Map;

public class PushNotificationImpl extends BSDKAccessImpl implements PushNotificationApi, SdkAccess.SdkListener {
    
    static final String TAG = PushNotificationImpl.class.getSimpleName();
    
    private PushNotificationImpl.PushNotificationListener listener;
    
    public PushNotificationImpl(Context context, Log log, SdkAccess sdkAccess) {
        super(context, log, sdkAccess);
    }
    

    @Override
    public final void disconnect() {
        super.disconnect();
        if (listener != null) {
            // unregister catches PushNotificationException and logs it, so that failure does not
            // escape disconnect.
            listener.unregister();
            listener = null;
        }
    }

    static class PushNotificationListener implements PushNotificationObserver {

        PushNotificationImpl owner;

        /**
         * Unregister from push notification events
         */
        public final void unregister() {
            owner.log.debug(PushNotificationImpl.TAG, "unregister");
            try {
            	owner.sdkAccess.getPushNotification().unregisterObserver(this);
            } catch (PushNotificationException e) {
                owner.log.logException(PushNotificationImpl.TAG, "unregister", e);
            }
        }

        @Override
        public final void onStateChanged(PushNotificationState state, Map<PushNotificationStateKey, Object> infos) {
            owner.log.debug(PushNotificationImpl.TAG, "onPushNotificationState, state = " + state);
            // Only the processing state is handled. The listener unregisters before anything else,
            // so it acts on a single such event.
            if (state == PushNotificationState.PUSH_NOTIFICATION_PROCESSING) {

                try {
                	owner.sdkAccess.getPushNotification().unregisterObserver(this);
                } catch (PushNotificationException e) {
                    owner.log.error(PushNotificationImpl.TAG, "Logout, error = " + e);
                }

                // With no pending observer, the event is dropped after unregistering.
                if (owner.observer != null) {
                    PushNotificationRetCode e = (PushNotificationRetCode) infos.get(PushNotificationStateKey.ERROR_CODE);
                    PushNotificationCmd p = (PushNotificationCmd) infos.get(PushNotificationStateKey.CMD);
                    OperationResult o = new OperationResult();

                    // The result code is 0 for NO_ERROR and 3 for any other code.
                    if (e.equals(PushNotificationRetCode.NO_ERROR)) {
                        o.setResultCode(0);
                    }
                    else {
                        owner.log.debug(PushNotificationImpl.TAG, "Logout, error = " + e);
                        o.setResultCode(3);
                    }
                    // The value tells which command finished: 0 for INIT_GCM, 1 for SYNC, and
                    // unset for others. Example: SYNC with NO_ERROR gives code 0 and value 1.
                    switch (p) {
                    case INIT_GCM:
                        o.setValue(Integer.valueOf(0));
                        break;

                    case SYNC:
                        o.setValue(Integer.valueOf(1));
                        break;

                    default:
                        break;
                    }

                    owner.finishOperation(o);
                }
            }
        }

    }//PushNotificationListener
}
