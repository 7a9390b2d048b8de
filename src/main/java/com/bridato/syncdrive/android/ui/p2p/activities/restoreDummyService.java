package com.bridato.syncdrive.android.ui.p2p.activities;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Empty started service that the restore summary runs while messages and contacts are written, so
 * the process keeps a running service; isRunning tells whether it is up.
 */
public class restoreDummyService extends Service {

    public static boolean isRunning = false;

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
