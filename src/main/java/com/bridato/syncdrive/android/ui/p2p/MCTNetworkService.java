package com.bridato.syncdrive.android.ui.p2p;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service listed in the object graph for injection; it offers no binding.
 */
public class MCTNetworkService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
