package com.minonia.mct.android.ui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.Uri;
import android.provider.ContactsContract;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.ui.Screens;
import com.bridato.syncdrive.android.ui.p2p.ReceivingPhoneTest.CallLogProvider;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.MctTestSupport;
import com.minonia.mct.sdk.content.transfer.utilities.TransferHandler;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.vallevel.transfer.FakeContactsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Another app launches the transfer as the target of a sending phone (on 127.0.0.1, serving
 * its call log and contacts) and drives it with the commands its content list sends: a selection (1) and a
 * start (2), a partial transfer (10), a stop (3) and a cancel (5). Both phones share this JVM, its
 * providers and the one engine of a process.
 */
@RunWith(RobolectricTestRunner.class)
public class TargetLaunchTest {

    private static final Uri CALLS = Uri.parse("content://call_log/calls");

    private Application app;
    private TransferServiceRemoteInterface source;
    private final List<Integer> events = new CopyOnWriteArrayList<Integer>();
    /** the estimated times of the inventory's categories (event 22) */
    private final List<String> estimates = new CopyOnWriteArrayList<String>();
    private final BroadcastReceiver status = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent.getIntExtra("MCT_EVENT_ID", 0));
            if (intent.getIntExtra("MCT_EVENT_ID", 0) == 22) {
                estimates.add(intent.getStringExtra("MCT_EVENT_ETA"));
            }
        }
    };

    @Before
    public void aSendingPhoneServesItsCallLogAndContacts() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Screens.grantManifestPermissions();
        shadowOf(Screens.joinWifi()).setDhcpInfo(new DhcpInfo());
        CallLogProvider.holdingOneCall(app);
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        FakeContactsProvider.addContact(app.getContentResolver(), "Ann", "Lee", "+33600000001");
        source = MctTestSupport.sendingPhone(app, new String[1]);
    }

    @After
    public void stopBothPhones() throws Exception {
        CallLogProvider.held = null;
        source.stopServer();
        MCTBroadcastManager.unregisterReceiver(status);
        Screens.stopTheLauncher();
    }

    @Test
    public void aSelectionAndAStartTransferTheCallLogAndContactsToTheEnd() throws Exception {
        launchTheTarget();
        // each category of the inventory comes with the time it takes at the measured link speed
        assertFalse(estimates.isEmpty());
        assertFalse(estimates.toString(), estimates.contains(""));
        // started in the foreground, its notification and its channel have names that say what they are
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Content transfer", String.valueOf(notifications.getNotificationChannels().get(0).getName()));
        assertEquals("Content transfer is running", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        send(new Intent("com.minonia.mct.transferCommand").putExtra("COMMAND_ID", 1)
                .putExtra("CATEGORY_SELECTION", "calllogs.sync:all;contacts.sync:all;"));
        send(new Intent("com.minonia.mct.transferCommand").putExtra("COMMAND_ID", 2));

        assertTheCallLogAndContactsArrivedAndTheLauncherStopped();
    }

    @Test
    public void aPartialTransferOfTheTickedCategoriesRunsToTheEnd() throws Exception {
        launchTheTarget();

        send(new Intent("com.minonia.mct.transferCommand").putExtra("COMMAND_ID", 10)
                .putExtra("PARTIAL_TRANSFER_EXTRA", "contacts.sync:1;calllogs.sync:1;"));

        assertTheCallLogAndContactsArrivedAndTheLauncherStopped();
    }

    @Test
    public void aCancelAndAStopStopTheServicesTransfer() throws Exception {
        TransferServiceRemoteInterface target = launchTheTarget();

        // a cancel before any transfer stops the service; the received inventory stays
        send(new Intent("com.minonia.mct.transferCommand").putExtra("COMMAND_ID", 5));
        for (int i = 0; i < 50 && !TransferHandler.stopRequested; i++) {
            Thread.sleep(100);
        }
        assertTrue(TransferHandler.stopRequested);
        assertEquals(1, Mct.getInstance().getItemMap().get("calllogs.sync").getCount());

        // the call log is written only once the user has stopped the started transfer
        CallLogProvider.held = new CountDownLatch(1);
        send(new Intent("com.minonia.mct.transferCommand").putExtra("COMMAND_ID", 2));
        for (int i = 0; i < 50 && !target.isActive(); i++) {
            Thread.sleep(100);
        }
        send(new Intent("com.minonia.mct.transferCommand").putExtra("COMMAND_ID", 3));
        CallLogProvider.held.countDown();

        // the sending phone hears that this phone's transfer was cancelled
        String cancelled = null;
        for (int i = 0; i < 100 && cancelled == null; i++) {
            Thread.sleep(100);
            Screens.idle(100);
            for (Intent opened; (opened = shadowOf(app).getNextStartedActivity()) != null; ) {
                if ("com.minonia.p2p.ACTION_SERVER_CANCELLED_ACTIVITY".equals(opened.getAction())) {
                    cancelled = opened.getAction();
                }
            }
        }
        assertEquals("com.minonia.p2p.ACTION_SERVER_CANCELLED_ACTIVITY", cancelled);
        assertFalse(target.isActive());
        assertTrue(events.contains(13));
        assertFalse(events.contains(12));
    }

    /**
     * The caller's launch of the launcher as the target of the sending phone's code, hidden category
     * selection; returns once the inventory has arrived (event 23) with the service it bound.
     */
    private TransferServiceRemoteInterface launchTheTarget() throws Exception {
        Screens.bindTransferServiceOnBind();
        MCTBroadcastManager.getInstance(app);
        MCTBroadcastManager.registerReceiver(status, new IntentFilter(MctUpdateBroadcast.ACTION));
        Intent launch = new Intent(app, LauncherIntentService.class).putExtra("UI_MODE", "show")
                .putExtra("TRANSFER_TYPE", "p2p").putExtra("TRANSFER_MODE", "target")
                .putExtra("CATEGORY_SELECTION_MODE", "hide").putExtra("CATEGORY_SELECTION", "all.sync:all")
                .putExtra("PAIR_STRING", "a,127.0.0.1," + source.getServerPort() + ",HomeNetwork,,")
                .putExtra("DOWNLOAD_DIR", app.getFilesDir().getPath()).putExtra("STARTUP_MODE", "FOREGROUND");
        Robolectric.buildService(LauncherIntentService.class, launch).create().startCommand(0, 1);
        // the launcher starts the process's engine anew: the sending phone scans its call log and
        // contacts again, then they are gone from this phone
        for (int i = 0; i < 50 && shadowOf(app).getBoundServiceConnections().isEmpty(); i++) {
            Thread.sleep(100);
        }
        Mct engine = MctTestSupport.sendingPhonesEngine(app, false);
        engine.startTransfer("p2p", false, 0, Arrays.asList("calllogs.sync", "contacts.sync"));
        engine.getItemCollection("p2p", new ContentProgress() {
        });
        app.getContentResolver().delete(CALLS, null, null);
        app.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
        waitFor(23);
        return LauncherIntentService.getTransferServiceRemoteInterface();
    }

    private void assertTheCallLogAndContactsArrivedAndTheLauncherStopped() throws Exception {
        waitFor(12);
        for (int i = 0; i < 50 && LauncherIntentService.helper != null; i++) {
            Thread.sleep(100);
            Screens.idle(100);
        }
        assertTrue(events.toString(), events.indexOf(11) >= 0 && events.indexOf(11) < events.indexOf(12));
        assertNull(LauncherIntentService.helper);
        Cursor c = app.getContentResolver().query(CALLS, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("+15550100", c.getString(c.getColumnIndex("number")));
        c.close();
        c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME + " = ?", new String[] {"Lee"}, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    /** The caller's command, as its content list sends it. */
    private static void send(Intent command) {
        MCTBroadcastManager.sendBroadcast(command);
        Screens.idle(100);
    }

    private void waitFor(int event) throws InterruptedException {
        for (int i = 0; i < 150 && !events.contains(event); i++) {
            Thread.sleep(100);
            Screens.idle(100);
        }
        assertTrue("no event " + event + " in " + events, events.contains(event));
    }
}
