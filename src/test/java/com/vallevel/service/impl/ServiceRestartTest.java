package com.vallevel.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.minonia.syncdrive.android.nab.vox.SyncSdkServiceBootObserver;
import com.vallevel.service.CoreServiceRunner;
import com.vallevel.service.credentials.CredentialsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The core service restarts on boot and on alarm, and keeps the credentials for the next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServiceRestartTest {

    @Test
    public void bootStartsTheServiceWhichStopsWhenNothingRunsInBackground() throws Exception {
        CoreServiceRunner runner = new CoreServiceRunner();
        runner.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)
                .setComponent(new ComponentName(runner.app, SyncSdkServiceBootObserver.class)));
        runner.step();
        runner.step();
        assertNotNull(runner.component("ScheduleManager"));
        assertTrue(shadowOf(runner.controller.get()).isStoppedBySelf());
    }

    @Test
    public void anUpgradeStartsTheService() throws Exception {
        CoreServiceRunner runner = new CoreServiceRunner();
        // Android tells the replaced app itself, without naming the receiver.
        runner.app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(runner.app.getPackageName()));
        runner.step();
        runner.step();
        assertNotNull(runner.component("ScheduleManager"));
    }

    @Test
    public void reminderAlarmReachesItsScheduleListener() throws Exception {
        CoreServiceRunner runner = new CoreServiceRunner();
        runner.startCoreService();
        final AtomicInteger alarms = new AtomicInteger();
        ScheduleManager.IScheduleListenerRegister register =
                (ScheduleManager.IScheduleListenerRegister) runner.component("ScheduleManager").getShareObject();
        register.registerScheduleListener(new ScheduleController.IScheduleListener() {
            public void onAlarm(Context context) {
                alarms.incrementAndGet();
            }
        }, System.currentTimeMillis() + 60000, 0);

        ShadowAlarmManager shadowAlarms = shadowOf((AlarmManager) runner.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowAlarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm goes off: Android broadcasts its intent, the boot observer restarts the service.
        alarm.operation.send();
        runner.step();
        runner.step();
        assertEquals(1, alarms.get());
    }

    @Test
    public void credentialsAreKeptEncryptedForTheNextStart() throws Exception {
        CoreServiceRunner runner = new CoreServiceRunner();
        runner.startCoreService();
        CredentialsManager.CredentialsShareObject credentials =
                (CredentialsManager.CredentialsShareObject) runner.component("CredentialsManager").getShareObject();
        assertTrue(credentials.setCredentials("alice", "secret", "+33600000000", null));
        String stored = runner.app.getSharedPreferences("credentialsmanagerprefsfile", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored, stored.contains("secret"));

        // A new process reads them back.
        runner.controller.destroy();
        CoreServiceRunner next = new CoreServiceRunner();
        next.startCoreService();
        CredentialsManager.CredentialsShareObject reread =
                (CredentialsManager.CredentialsShareObject) next.component("CredentialsManager").getShareObject();
        assertEquals("alice", reread.getLogin());
        assertEquals("secret", reread.getPassword());
        assertEquals("+33600000000", reread.getMsisdn());
        assertNull(reread.getAuthToken());
    }
}
