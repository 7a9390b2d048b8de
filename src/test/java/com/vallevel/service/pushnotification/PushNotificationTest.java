package com.vallevel.service.pushnotification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.vallevel.service.CoreServiceRunner;
import com.vallevel.service.pushnotification.parameters.GcmPushCommand;
import com.vallevel.service.pushnotification.parameters.MessageParameters;
import com.vallevel.service.pushnotification.parameters.SyncParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A GCM message and an OMA DS server alert (WAP push) reach the push-notification
 * manager of the running core service through the receivers that Android calls, and come out
 * as commands to its listeners.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PushNotificationTest {

    private CoreServiceRunner runner;
    private final List<Object[]> received = new CopyOnWriteArrayList<Object[]>();

    @Before
    public void setUp() throws Exception {
        runner = new CoreServiceRunner();
        runner.startCoreService();
        PushNotificationManager.PushNotificationManagerShareObject share = (PushNotificationManager.PushNotificationManagerShareObject)
                runner.component("PushNotificationManager").getShareObject();
        PushNotificationManager.IPushNotificationListener listener = new PushNotificationManager.IPushNotificationListener() {
            public void onPushNotification(PushNotificationManager.PushNotificationCommand command, Object parameters) {
                received.add(new Object[] { command, parameters });
            }
        };
        share.addListener(PushNotificationManager.PushNotificationCommand.MESSAGE_GCM, listener);
        share.addListener(PushNotificationManager.PushNotificationCommand.SYNC, listener);
    }

    private boolean waitReceived() throws Exception {
        return runner.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !received.isEmpty();
            }
        }, 5000);
    }

    @Test
    public void gcmDataMessageBecomesAGcmCommand() throws Exception {
        runner.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(runner.app.getPackageName())
                .putExtra("TYPE", "1").putExtra("CMD", String.valueOf(GcmPushCommand.REFRESH_DEVICE_INFO.ordinal())));
        runner.step();
        runner.step();
        // The receiver hands the message to GCMIntentService, which Android would then run.
        assertEquals(1, runner.otherStarted.size());
        Robolectric.buildIntentService(GCMIntentService.class, runner.otherStarted.get(0)).handleIntent();

        assertTrue(waitReceived());
        assertEquals(PushNotificationManager.PushNotificationCommand.MESSAGE_GCM, received.get(0)[0]);
        assertEquals(GcmPushCommand.REFRESH_DEVICE_INFO, ((MessageParameters) received.get(0)[1]).command);
    }

    @Test
    public void serverAlertByWapPushBecomesASyncRequest() throws Exception {
        ByteArrayOutputStream san = new ByteArrayOutputStream();
        san.write(new byte[16], 0, 16);                      // digest
        san.write(new byte[] { 3, 0, 0, 0, 0, 0, 1, 3 }, 0, 8); // version 1.2, session 1, server id of 3 bytes
        san.write("srv".getBytes("UTF-8"), 0, 3);
        san.write(0x10);                                      // one alerted sync
        san.write(new byte[] { 0x60, 0, 0, 7, 10 }, 0, 5);    // two-way (206), content type 7, URI of 10 bytes
        san.write("./contacts".getBytes("UTF-8"), 0, 10);
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED").setType("application/vnd.syncml.notification")
                .setComponent(new android.content.ComponentName(runner.app, com.minonia.syncdrive.android.nab.vox.SyncSdkSystemPushObserver.class))
                .putExtra("data", san.toByteArray());
        runner.app.sendBroadcast(push);

        assertTrue(waitReceived());
        assertEquals(PushNotificationManager.PushNotificationCommand.SYNC, received.get(0)[0]);
        SyncParameters sync = (SyncParameters) received.get(0)[1];
        assertArrayEquals(new int[] { 200 }, sync.serverSyncTypes);
        assertEquals("./contacts", sync.contentTypes.get(0));
    }
}
