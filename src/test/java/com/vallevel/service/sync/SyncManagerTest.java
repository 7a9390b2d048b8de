package com.vallevel.service.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

import com.minonia.syncdrive.android.nab.vox.R;
import com.minonia.syncdrive.android.nab.vox.SyncSdkSystemPushObserver;
import com.vallevel.api.ApiInstanceKey;
import com.vallevel.api.ApiLauncherFactory;
import com.vallevel.api.sync.launcher.SyncConfigKey;
import com.vallevel.api.sync.launcher.SyncDatabase;
import com.vallevel.api.sync.launcher.SyncDatabaseConfigKey;
import com.vallevel.api.sync.launcher.SyncLauncher;
import com.vallevel.api.sync.launcher.SyncMode;
import com.vallevel.api.sync.launcher.SyncObserver;
import com.vallevel.api.sync.launcher.SyncProfile;
import com.vallevel.api.sync.launcher.SyncRetCode;
import com.vallevel.api.sync.launcher.SyncSchedulingKey;
import com.vallevel.api.sync.launcher.SyncState;
import com.vallevel.api.sync.launcher.SyncStateKey;
import com.vallevel.api.sync.launcher.SyncType;
import com.vallevel.service.CoreServiceRunner;
import com.vallevel.service.observer.DataObserversManager;
import com.vallevel.sync.server.SyncServer;
import com.vallevel.transfer.FakeContactsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sync component of the running core service, configured and started
 * through the SyncLauncher API, by a contact change and by a server alert, against the SyncML
 * stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SyncManagerTest {

    private SyncServer server;
    private CoreServiceRunner runner;
    private SyncLauncher launcher;
    private final List<Object> ends = new CopyOnWriteArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        server = new SyncServer("user", "secret");
        runner = new CoreServiceRunner();
        ApiLauncherFactory.createInstance(runner.app, R.xml.service_factory, R.xml.contact_account_config);
        assertTrue(runner.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                try {
                    launcher = (SyncLauncher) ApiLauncherFactory.getInstance(ApiInstanceKey.SYNC);
                } catch (Exception e) {
                    launcher = null;
                }
                return launcher != null;
            }
        }, 5000));
        launcher.registerSyncObserver(new SyncObserver() {
            public void onSyncState(SyncState state, Map<SyncStateKey, Object> states) {
                // The end of the whole sync, with its result.
                if (state == SyncState.END_SYNC && states.containsKey(SyncStateKey.ERROR_CODE)) {
                    ends.add(states.get(SyncStateKey.ERROR_CODE));
                }
            }
        });
        // What the app sets before its first sync.
        Map<SyncConfigKey, Object> params = new HashMap<SyncConfigKey, Object>();
        params.put(SyncConfigKey.SERVER_URL, server.getUrl());
        params.put(SyncConfigKey.SYNC_HISTORY_SIZE, 20);
        launcher.setSyncParameters(params);
        launcher.setAuthentication("user", "secret");
        launcher.registerDatabase(SyncDatabase.CONTACT, new HashMap<SyncDatabaseConfigKey, Object>());
        launcher.setSyncProfile(SyncProfile.SYNC, SyncDatabase.CONTACT, SyncMode.CLIENT_2WAY_SYNC);
        runner.step();
    }

    @After
    public void tearDown() throws Exception {
        // A sync still running would go on writing its mappings into the next test's providers.
        runner.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !syncStarted();
            }
        }, 20000);
        server.stop();
    }

    private boolean syncStarted() {
        return (Boolean) org.robolectric.util.ReflectionHelpers.getField(runner.component("SyncManager"), "_syncStarted");
    }

    private void addContact(String given, String family, String phone) {
        FakeContactsProvider.addContact(runner.app.getContentResolver(), given, family, phone);
    }

    private boolean waitForServer(final int contacts) throws Exception {
        return runner.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (server) {
                    Map<String, byte[]> address = server.store.get("./Address");
                    return address != null && address.size() == contacts;
                }
            }
        }, 20000);
    }

    @Test
    public void startSyncThroughTheApiSendsTheContactsToTheServer() throws Exception {
        addContact("Ada", "Lovelace", "+441234567");

        launcher.startSync(SyncProfile.SYNC, new SyncDatabase[] { SyncDatabase.CONTACT }, SyncType.SYNC_TYPE_MODE_MANUAL);

        assertTrue(waitForServer(1));
        assertTrue(runner.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !ends.isEmpty();
            }
        }, 10000));
        assertEquals(SyncRetCode.OK, ends.get(0));
        String sent = new String(server.store.get("./Address").values().iterator().next());
        assertTrue(sent, sent.contains("N:Lovelace;Ada"));
        // The app's core database provider keeps the sync in the history, as a manual one.
        assertEquals(SyncRetCode.OK, launcher.getHistory().getLast().Status);
        assertFalse(launcher.getHistory().getLast().SyncAuto);
    }

    @Test
    public void aSecondSyncSendsOnlyTheNewContactAndASlowSyncSendsAll() throws Exception {
        addContact("Ada", "Lovelace", "+441234567");
        server.addServerItem("./Address", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Hopper;Grace;;;\r\nTEL;TYPE=X-UNTYPED,CELL:+15550100\r\nEND:VCARD\r\n");
        syncAndWait(1);
        server.received.clear();

        addContact("Alan", "Turing", "+449876543");
        syncAndWait(2);

        assertTrue(server.received.toString(), server.received.contains("Alert200"));
        assertEquals(server.received.toString(), 1, java.util.Collections.frequency(server.received, "Replace"));
        assertEquals(2, server.store.get("./Address").size());

        // A forced slow sync sends every contact again.
        server.received.clear();
        launcher.forceSlowSync(new SyncDatabase[] { SyncDatabase.CONTACT });
        syncAndWait(3);
        assertTrue(server.received.toString(), server.received.contains("Alert201"));
        assertEquals(server.received.toString(), 3, java.util.Collections.frequency(server.received, "Replace"));
    }

    private void syncAndWait(final int count) throws Exception {
        launcher.startSync(SyncProfile.SYNC, new SyncDatabase[] { SyncDatabase.CONTACT }, SyncType.SYNC_TYPE_MODE_MANUAL);
        waitForEnd(count);
    }

    private void waitForEnd(final int count) throws Exception {
        assertTrue(runner.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The end is told before the sync manager is free for the next sync.
                return ends.size() == count && !syncStarted();
            }
        }, 20000));
        assertEquals(SyncRetCode.OK, ends.get(count - 1));
    }

    @Test
    public void thePendingCountReachesTheObserver() throws Exception {
        addContact("Ada", "Lovelace", "+441234567");
        addContact("Alan", "Turing", "+449876543");
        final List<Object> counts = new CopyOnWriteArrayList<Object>();
        launcher.registerSyncObserver(new SyncObserver() {
            public void onSyncState(SyncState state, Map<SyncStateKey, Object> states) {
                if (state == SyncState.GET_PENDING_COUNT) {
                    counts.add(states.get(SyncStateKey.PENDING_COUNT));
                }
            }
        });

        launcher.getPendingCount(new SyncDatabase[] { SyncDatabase.CONTACT });

        assertTrue(runner.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !counts.isEmpty();
            }
        }, 10000));
        assertEquals(2L, ((Number) counts.get(0)).longValue());
    }

    @Test
    public void theSyncParametersAreKeptInTheSyncPreferences() throws Exception {
        registerContacts(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC);

        // As the core service reads them back on its next start.
        SyncSharedPreferencesController prefs = new SyncSharedPreferencesController(runner.app, "syncmanagerprefsfile");
        assertEquals(server.getUrl(), prefs.getString("prefsyncserverurl", null));
        assertEquals(20, prefs.getInt("prefssynchistorysize", 0));
        assertArrayEquals(new int[] { 2 }, prefs.getAutoSyncDbs(new int[] { 2, 2048 }));
        assertEquals(SyncManager.PREFS_BACKUP_MODE_AT_CHANGES, prefs.getInt("SyncAtAnyChange", 1));
    }

    @Test
    public void afterARestartTurningTheEventsOffKeepsTheContactsSyncingAtChanges() throws Exception {
        registerContacts(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC);
        Map<SyncDatabaseConfigKey, Object> config = new HashMap<SyncDatabaseConfigKey, Object>();
        config.put(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC, true);
        launcher.registerDatabase(SyncDatabase.EVENT, config);
        runner.step();

        // The core service starts again, as in a new process.
        runner.controller.destroy();
        runner = new CoreServiceRunner();
        runner.startCoreService();
        SyncCoreServices.setAutoSyncEnabled(runner.app, false, 2048);
        runner.step();

        SyncSharedPreferencesController prefs = new SyncSharedPreferencesController(runner.app, "syncmanagerprefsfile");
        assertArrayEquals(new int[] { 2 }, prefs.getAutoSyncDbs(new int[] { 2, 2048 }));
        assertEquals(SyncManager.PREFS_BACKUP_MODE_AT_CHANGES, prefs.getInt("SyncAtAnyChange", 1));
    }

    @Test
    public void turningTheContactsOffBeforeAnyChoiceIsKept() throws Exception {
        // Mend SyncSharedPreferencesController.java: the first choice made is a deselection.
        Map<SyncDatabaseConfigKey, Object> config = new HashMap<SyncDatabaseConfigKey, Object>();
        config.put(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC, false);
        launcher.registerDatabase(SyncDatabase.CONTACT, config);
        runner.step();

        SyncSharedPreferencesController prefs = new SyncSharedPreferencesController(runner.app, "syncmanagerprefsfile");
        assertArrayEquals(new int[0], prefs.getAutoSyncDbs(new int[] { 2, 2048 }));
    }

    private void registerContacts(SyncDatabaseConfigKey key) throws Exception {
        Map<SyncDatabaseConfigKey, Object> config = new HashMap<SyncDatabaseConfigKey, Object>();
        config.put(key, true);
        launcher.registerDatabase(SyncDatabase.CONTACT, config);
        runner.step();
    }

    @Test
    public void theDailyAlarmSyncsTheContacts() throws Exception {
        Map<SyncSchedulingKey, Object> scheduling = new HashMap<SyncSchedulingKey, Object>();
        scheduling.put(SyncSchedulingKey.SYNC_SCHEDULING_MODE_DAILY, true);
        launcher.setScheduling(scheduling);
        registerContacts(SyncDatabaseConfigKey.ENABLE_SCHEDULING);
        addContact("Ada", "Lovelace", "+441234567");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) runner.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm goes off a day later, well after the boot.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        alarm.operation.send();

        assertTrue(waitForServer(1));
    }

    @Test
    public void aWeeklyScheduleWithoutTheEventsStillSyncsTheContacts() throws Exception {
        Map<SyncSchedulingKey, Object> scheduling = new HashMap<SyncSchedulingKey, Object>();
        scheduling.put(SyncSchedulingKey.SYNC_SCHEDULING_MODE_DAILY, true);
        launcher.setScheduling(scheduling);
        registerContacts(SyncDatabaseConfigKey.ENABLE_SCHEDULING);
        Map<SyncDatabaseConfigKey, Object> events = new HashMap<SyncDatabaseConfigKey, Object>();
        events.put(SyncDatabaseConfigKey.ENABLE_SCHEDULING, true);
        launcher.registerDatabase(SyncDatabase.EVENT, events);
        runner.step();

        // Weekly on Mondays now, and no longer for the events.
        scheduling.clear();
        scheduling.put(SyncSchedulingKey.SYNC_SCHEDULING_MODE_WEEKLY, true);
        scheduling.put(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_WEEK, 2);
        launcher.setScheduling(scheduling);
        events.put(SyncDatabaseConfigKey.ENABLE_SCHEDULING, false);
        launcher.registerDatabase(SyncDatabase.EVENT, events);
        runner.step();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) runner.app.getSystemService(Context.ALARM_SERVICE));
        assertNotNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void aNewContactStartsASyncWhenSyncingAtChanges() throws Exception {
        registerContacts(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC);

        addContact("Ada", "Lovelace", "+441234567");

        assertTrue(waitForServer(1));
        // Later changes are followed too, once that sync is over.
        waitForEnd(1);
        addContact("Alan", "Turing", "+449876543");
        assertTrue(waitForServer(2));
    }

    @Test
    public void anotherContactListenerLeavingKeepsTheChangesFollowed() throws Exception {
        registerContacts(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC);
        DataObserversManager.DataObserversManagerShareObject observers =
                (DataObserversManager.DataObserversManagerShareObject) runner.component("DataObserversManager").getShareObject();
        DataObserversManager.IContentChangedNotificationListener other = new DataObserversManager.IContentChangedNotificationListener() {
            public void onContentChanged(DataObserversManager.NotificationContentChanged type) {
            }
        };
        observers.registerContentListener(DataObserversManager.NotificationContentChanged.CONTACT, other);
        observers.unregisterContentListener(DataObserversManager.NotificationContentChanged.CONTACT, other);

        addContact("Ada", "Lovelace", "+441234567");
        assertTrue(waitForServer(1));
    }

    @Test
    public void aServerAlertByWapPushStartsASync() throws Exception {
        // Server alerts are followed only while the database syncs at changes; a first sync ran.
        registerContacts(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC);
        addContact("Ada", "Lovelace", "+441234567");
        assertTrue(waitForServer(1));
        waitForEnd(1);
        server.addServerItem("./Address", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Hopper;Grace;;;\r\nEND:VCARD\r\n");

        // OMA DS 1.2 server alert: two-way sync (206) of ./Address.
        ByteArrayOutputStream san = new ByteArrayOutputStream();
        san.write(new byte[16], 0, 16);
        san.write(new byte[] { 3, 0, 0, 0, 0, 0, 1, 3 }, 0, 8);
        san.write("srv".getBytes("UTF-8"), 0, 3);
        san.write(0x10);
        san.write(new byte[] { 0x60, 0, 0, 7, 9 }, 0, 5);
        san.write("./Address".getBytes("UTF-8"), 0, 9);
        runner.app.sendBroadcast(new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED")
                .setType("application/vnd.syncml.notification")
                .setComponent(new ComponentName(runner.app, SyncSdkSystemPushObserver.class))
                .putExtra("data", san.toByteArray()));

        // The sync that the alert starts brings the server's contact.
        assertTrue(runner.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                android.database.Cursor c = runner.app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME + "=?", new String[] { "Hopper" }, null);
                boolean found = c.getCount() == 1;
                c.close();
                return found;
            }
        }, 20000));
    }
}
