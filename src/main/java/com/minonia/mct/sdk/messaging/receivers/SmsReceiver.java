/*
 * Hands broadcasts to SmsReceiverService while a partial wake lock keeps the device awake.
 * onReceive retargets the incoming intent at the service and adds the broadcast result code. When
 * the service finishes a request it calls releaseWakeLock with its start id, which stops the
 * service and frees the lock. Both sides share one static monitor and one wake lock.
 */
package com.minonia.mct.sdk.messaging.receivers;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.minonia.mct.sdk.messaging.services.SmsReceiverService;

@SuppressLint("NewApi")
public class SmsReceiver extends BroadcastReceiver {
    /**
     * Guards the creation, acquisition and release of the shared wake lock across the receiver and
     * the service's background thread.
     */
    static final Object lock = new Object();
    static PowerManager.WakeLock wakeLock;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Every action except SMS_RECEIVED is forwarded. The same intent object is reused, and
        // only its target class changes.
        if (!action.equals("android.provider.Telephony.SMS_RECEIVED")) {
            intent.setClass(context, SmsReceiverService.class);
            intent.putExtra("result", getResultCode());
            acquireWakeLockAndStart(context, intent);
        }
    }

    private static void acquireWakeLockAndStart(Context context, Intent intent) {
        synchronized (lock) {
            if (wakeLock == null) {
                // Create a new wake lock if we haven't made one yet.
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StartingAlertService");
                // Not reference counted, so a single release frees it no matter how many acquires
                // came before.
                wakeLock.setReferenceCounted(false);
            }

            // Make sure we don't go to sleep until we handle this one.
            wakeLock.acquire();

            // Start the service that handles the message.
            context.startService(intent);
        }
    }

    /**
     * Stops the service for the given start id and releases the wake lock once the service stopped.
     *
     * @param service the service to stop
     * @param startId the start id of the handled request
     */
    public static void releaseWakeLock(Service service, int startId) {
        synchronized (lock) {
            if (wakeLock != null) {
                // Stop the service if this was its most recent start.
                if (service.stopSelfResult(startId)) {
                    // Release the wake lock when we are finished.
                    wakeLock.release();
                }
            }
        }
    }
}
