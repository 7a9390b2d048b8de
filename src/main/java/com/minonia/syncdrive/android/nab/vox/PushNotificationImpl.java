package com.minonia.syncdrive.android.nab.vox;

import android.content.Context;

import com.minonia.syncdrive.android.nab.api.PushNotificationApi;
import com.minonia.util.Log;

/**
 * Unregisters its push listener on disconnect, after the base class teardown has run.
 */
public class PushNotificationImpl extends BSDKAccessImpl implements PushNotificationApi, SdkAccess.SdkListener {
    
    static final String TAG = PushNotificationImpl.class.getSimpleName();
    
    private PushNotificationImpl$PushNotificationListener listener;
    
    public PushNotificationImpl(Context context, Log log, SdkAccess sdkAccess) {
        super(context, log, sdkAccess);
    }
    

    @Override
    public final void disconnect() {
        super.disconnect();
        if (listener != null) {
            listener.unregister();
            listener = null;
        }
    }

}
