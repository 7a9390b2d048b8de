/*
 * Turns a cancelled permission notification into a permission response in which every permission
 * is denied. For a broadcast with the notification-cancelled action, it reads the permission
 * request and a callback PendingIntent from the intent's extras. It builds a result intent
 * carrying the request's permissions, one denied result for each, and the request code, then sends
 * that intent through the callback. Broadcasts with any other action are ignored, and a callback
 * that can no longer be sent is only logged.
 */
package com.bridato.syncdrive.android.model.permission;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bridato.syncdrive.android.model.application.InjectedBroadcastReceiver;
import com.minonia.util.Log;

import java.util.Arrays;

import javax.inject.Inject;

/**
 * Turns the "cancelled" event of the notification to permission denied.
 */
public class PermissionNotificationCancelledReceiver extends InjectedBroadcastReceiver {

    @Inject
    IntentFactory intentFactory;

    @Inject
    Log log;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if ("com.minonia.syncdrive.action.NOTIFICATION_CANCELLED"
                .equals(intent.getAction())) {
            PendingIntent callback = intent.getParcelableExtra(
                    "com.minonia.syncdrive.extra.PERMISSION_CALLBACK");
            PermissionRequest request = intent.getParcelableExtra(
                    "com.minonia.syncdrive.extra.PERMISSION_REQUEST");
            // Both extras must be present: a missing request makes this line throw a
            // NullPointerException, and a missing callback fails the same way at send.
            String[] permissions = request.getPermissions();
            int requestCode = request.getRequestCode();
            // Results run parallel to permissions, one entry per name; for two requested
            // permissions this gives [PERMISSION_DENIED, PERMISSION_DENIED].
            int[] results = new int[permissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            // The request code goes back with the results so the receiver can match this response
            // to its pending request.
            Intent resultsIntent = IntentFactory.createIntent()
                    .putExtra("com.bridato.syncdrive.android.permission.extra.PERMISSIONS", permissions)
                    .putExtra("com.bridato.syncdrive.android.permission.extra.GRANT_RESULTS", results)
                    .putExtra("com.bridato.syncdrive.android.permission.extra.REQUEST_CODE", requestCode);
            try {
                // The result intent is the fill-in intent: its extras are merged into the intent
                // the PendingIntent carries, and 0 is the result code.
                callback.send(context, 0, resultsIntent);
            } catch (PendingIntent.CanceledException ex) {
                // Raised when the PendingIntent may no longer be sent; the response is then
                // dropped after a debug log.
                log.debug("PermissionNotificationReceiver", "background permission request cancelled");
            }
        }
    }
}
