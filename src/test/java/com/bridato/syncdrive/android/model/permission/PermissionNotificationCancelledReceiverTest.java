package com.bridato.syncdrive.android.model.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Dismissing the permission notification answers the waiting request with "denied". */
@RunWith(RobolectricTestRunner.class)
public class PermissionNotificationCancelledReceiverTest {

    @Test
    public void aCancelledNotificationDeniesEveryPermissionOfTheRequest() {
        Application app = RuntimeEnvironment.getApplication();
        PendingIntent callback = PendingIntent.getBroadcast(app, 0, new Intent("test.PERMISSION_RESULT"),
                PendingIntent.FLAG_MUTABLE);
        PermissionRequest request = new PermissionRequest(12, "Permissions", "Needed",
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
        Intent cancelled = new Intent("com.minonia.syncdrive.action.NOTIFICATION_CANCELLED")
                .putExtra("com.minonia.syncdrive.extra.PERMISSION_CALLBACK", callback)
                .putExtra("com.minonia.syncdrive.extra.PERMISSION_REQUEST", request);

        new PermissionNotificationCancelledReceiver().onReceive(app, cancelled);

        Intent answer = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("test.PERMISSION_RESULT".equals(sent.getAction())) {
                answer = sent;
            }
        }
        assertNotNull(answer);
        assertEquals(12, answer.getIntExtra("com.bridato.syncdrive.android.permission.extra.REQUEST_CODE", 0));
        assertArrayEquals(request.getPermissions(),
                answer.getStringArrayExtra("com.bridato.syncdrive.android.permission.extra.PERMISSIONS"));
        assertArrayEquals(new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED},
                answer.getIntArrayExtra("com.bridato.syncdrive.android.permission.extra.GRANT_RESULTS"));
    }
}
