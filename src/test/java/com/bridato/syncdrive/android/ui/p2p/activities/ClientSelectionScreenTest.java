package com.bridato.syncdrive.android.ui.p2p.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.ListView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.Screens;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.minonia.mct.android.ui.launcher.LauncherIntentService;
import com.minonia.mct.android.ui.launcher.iosotg.iosOTGInternalBoundService;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.MctTestSupport;
import com.minonia.mct.sdk.content.transfer.db.DB_TARGET_SIDE;
import com.minonia.mct.sdk.content.transfer.utilities.TransferService;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.otg.MtpPhone;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.util.Log;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;
import java.util.Map;

/**
 * F11, the receiving phone's selection screen, built from the real application.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientSelectionScreenTest {

    @After
    public void unbind() {
        LauncherIntentService.setTransferServiceRemoteInterface(null);
        LauncherIntentService.setMobileContentTransfer(null);
        if (ContentTransferBaseActivity.otgSupported) {
            ContentTransferBaseActivity.otgSupported = false;
            Mct.getInstance().stopThreads();
            OTGManager.getInstance().release();
            MtpPhone.storage = null;
        }
        // the screen of a test hears no broadcast of a later one
        Screens.stopTheLauncher();
    }

    /** The screen retrieves the inventory, lists it and waits: nothing is picked, so no transfer. */
    @Test
    public void theRetrievedInventoryIsListedAndWaitsForThePick() throws Exception {
        // The launcher has started the transfer engine and bound its service, as the startup
        // screen leaves them.
        Application app = RuntimeEnvironment.getApplication();
        LauncherIntentService.setMobileContentTransfer(MctTestSupport.initializedMct(app, MctTestSupport.log()));
        LauncherIntentService.setTransferServiceRemoteInterface(TransferServiceRemoteInterface.Stub.asInterface(
                Robolectric.setupService(TransferService.class).onBind(new Intent(app, TransferService.class))));

        // A device on Wi-Fi has its DHCP lease, which the retrieval reads for the gateway.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());

        ClientDynamicInventorySelectionActivity screen =
                Robolectric.buildActivity(ClientDynamicInventorySelectionActivity.class).setup().get();
        assertFalse(screen.findViewById(R.id.mct_selection_transfer).isEnabled());

        long end = System.currentTimeMillis() + 30000;
        while (!screen.fullContentRetrieved.get() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        Screens.idle(100);

        assertTrue(screen.fullContentRetrieved.get());
        assertNotNull(((ListView) screen.findViewById(R.id.mct_selection_listViewMedia)).getAdapter());
        assertFalse(screen.findViewById(R.id.mct_selection_transfer).isEnabled());
        assertFalse(screen.isFinishing());
    }

    /**
     * E9, F13: an Android phone on the USB cable, read over MTP. The screen finds the responder
     * folder of the phone's app; the scans take its photo and the items that its status files name
     * into the target database, and the retrieval ends: the screen goes on.
     */
    @Test
    @Config(shadows = MtpPhone.class)
    public void anAndroidPhoneOnTheCableIsReadIntoTheTargetDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File phone = new File(app.getCacheDir(), "otg-phone");
        FileUtils.deleteQuietly(phone);
        FileUtils.write(new File(phone, "DCIM/Camera/IMG_0001.jpg"), "jpeg", "UTF-8");
        // the responder folder of the phone's app, with the status files of its finished scan
        final File responder = new File(phone, "SncrOtgResponderMTP-1700000000000");
        final File knock = new File(responder, "responder-action-1700000000001.syn");
        FileUtils.write(knock, "1", "UTF-8");
        String[] files = {
                "standard-items-status-1700000000002.syn", "contacts.sync:2:0;sms.sync:1:0;mms.sync:1:0;calllogs.sync:3:0;settings.sync:1:0;",
                "contacts-status-1700000000002.syn", "ready:s1contacts.sync.vcf",
                "messages-status-1700000000002.syn", "ready:s1sms.sync.json:s1mms.sync.json:none",
                "calls-status-1700000000002.syn", "ready:s1calllogs.sync.json",
                "settings-status-1700000000002.syn", "ready:s1settings.sync.json",
                "s1contacts.sync.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann\r\nEND:VCARD\r\n",
                "s1sms.sync.json", "{\"messages\":[]}", "s1mms.sync.json", "{\"messages\":[]}",
                "s1calllogs.sync.json", "{\"messages\":[]}", "s1settings.sync.json", "{}"};
        for (int i = 0; i < files.length; i += 2) {
            FileUtils.write(new File(responder, files[i]), files[i + 1], "UTF-8");
        }
        MtpPhone.storage = phone;
        // the phone's app answers the reader's knock: the responder-action file it deletes comes back
        new Thread(() -> {
            try {
                while (knock.exists()) {
                    Thread.sleep(20);
                }
                FileUtils.write(new File(responder, "responder-action-1700000000003.syn"), "1", "UTF-8");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();

        // the counts that the scans announce to the screens
        final StringBuilder announced = new StringBuilder();
        BroadcastReceiver progress = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.append(intent.getStringExtra("partial-inventory"));
            }
        };
        MCTBroadcastManager.getInstance(app);
        MCTBroadcastManager.registerReceiver2(progress, new IntentFilter("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS"));

        ClientDynamicInventorySelectionActivity screen = otgScreen(0x18d1);
        waitForTheInventory(screen);
        MCTBroadcastManager.unregisterReceiver2(progress);

        DB_TARGET_SIDE target = new DB_TARGET_SIDE(app);
        Map<String, ?> photos = target.getItemCollection2(null, null).getCategory("photos.sync");
        assertEquals(1, photos.size());
        // the one photo is counted once
        assertTrue(announced.toString(), announced.indexOf("photos.sync:1:") >= 0
                && !announced.toString().matches(".*photos\\.sync:([02-9]|\\d\\d).*"));
        assertEquals(2, target.getStandardItem2("contacts.sync").getCount());
        assertEquals(3, target.getStandardItem2("calllogs.sync").getCount());
        assertNotNull(target.getStandardItem2("settings.sync"));
        assertNotNull(((ListView) screen.findViewById(R.id.mct_selection_listViewMedia)).getAdapter());
        assertFalse(screen.isFinishing());
    }

    /**
     * E10, E11, F13: an iPhone on the USB cable. The backup service answers the app's start
     * request (trust needed, device id, progress, exit 1); the backup it made is parsed into the
     * target database and the screen goes on, after telling that the backup has no photo library.
     */
    @Test
    public void anIphoneBackupIsParsedIntoTheTargetDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final String udid = "00008030001a2b3c4d5e6f708192a3b4c5d6e7f8";
        final File backup = new File(Environment.getExternalStorageDirectory(), "ios-otg-backup/" + udid);
        FileUtils.deleteQuietly(backup.getParentFile());
        // the backup service, as Android binds it to the app: it takes the start request and keeps
        // the messenger that its answers go to
        final Messenger[] answers = new Messenger[1];
        Handler service = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answers[0] = msg.what == 1 ? msg.replyTo : answers[0];
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, iosOTGInternalBoundService.class),
                new Messenger(service).getBinder());

        ClientDynamicInventorySelectionActivity screen = otgScreen(0x05ac);
        for (int i = 0; i < 100 && answers[0] == null; i++) {
            Thread.sleep(50);
            Screens.idle(100);
        }
        assertNotNull("no start request gave the service a messenger for its answers", answers[0]);

        // the backup it made (hashed layout): the iPhone's call history
        String calls = "5a4935c78a5255723f707230a451d79c540d2741";
        new File(backup, calls.substring(0, 2)).mkdirs();
        SQLiteDatabase manifest = SQLiteDatabase.openOrCreateDatabase(new File(backup, "Manifest.db"), null);
        manifest.execSQL("CREATE TABLE Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT, flags INTEGER, file BLOB)");
        manifest.execSQL("INSERT INTO Files VALUES (?, 'WirelessDomain', 'Library/CallHistoryDB/CallHistory.storedata', 1, NULL)",
                new Object[] {calls});
        manifest.close();
        SQLiteDatabase history = SQLiteDatabase.openOrCreateDatabase(new File(backup, calls.substring(0, 2) + "/" + calls), null);
        history.execSQL("CREATE TABLE ZCALLRECORD (Z_PK INTEGER PRIMARY KEY, ZDATE REAL, ZORIGINATED INTEGER, ZADDRESS BLOB, ZDURATION REAL)");
        history.execSQL("INSERT INTO ZCALLRECORD VALUES (1, 518000000, 1, ?, 65.5)", new Object[] {"+15551230001".getBytes("UTF-8")});
        history.close();

        answer(answers[0], 3, "statusCode", 0, "statusMsg", "TRUST NEEDED");
        answer(answers[0], 5, "deviceId", udid, null, null);
        answer(answers[0], 6, "current_progress_percent", 100, "overall_progress_percent", 100);
        answer(answers[0], 4, "exitCode", 1, "exitMsg", "SUCCESS");
        waitForTheInventory(screen);

        assertEquals(1, new DB_TARGET_SIDE(app).getStandardItem2("calllogs.sync").getCount());
        // the exit code that the screen reads (-188: no readable photo library) brings its notice
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue("no notice of the photo library", notice != null && notice.isShowing());
        assertTrue(Screens.click(notice, app.getString(R.string.fG)));
        Screens.idle(100);
        assertNotNull(((ListView) screen.findViewById(R.id.mct_selection_listViewMedia)).getAdapter());
        assertFalse(screen.isFinishing());
    }

    /**
     * The receiving phone with a phone on its USB cable (its MTP interface, the user's leave to
     * use it), the launcher's engine with OTG, and a build whose screens offer OTG.
     */
    private static ClientDynamicInventorySelectionActivity otgScreen(int vendorId) {
        Application app = RuntimeEnvironment.getApplication();
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
        configuration.setInterfaces(new UsbInterface[] {
                new UsbInterface(0, 0, "MTP", UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1)});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 1, 0, 0, 0, "", "", "1",
                new UsbConfiguration[] {configuration}, "", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0123456789ABCDEF";
                    }
                });
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);

        // the launcher's engine (R.bool.l: with OTG) takes the device on the cable
        if (OTGManager.isCreated()) {
            OTGManager.getInstance().release();
        }
        Log log = MctTestSupport.log();
        Map<String, RemoteStorageManager> storage =
                Collections.singletonMap("cloud", MctTestSupport.cloud(log, "http://127.0.0.1:9/", app.getCacheDir()));
        Mct mct = Mct.getInstance();
        mct.initialize(app, log, storage, null, "cloud", null, false, false, false, true, false,
                Collections.<String>emptyList());
        LauncherIntentService.setMobileContentTransfer(mct);
        LauncherIntentService.setTransferServiceRemoteInterface(MctTestSupport.transferService(app));
        // otg_supported, as the start screen of such a build reads it
        ContentTransferBaseActivity.otgSupported = true;
        return Robolectric.buildActivity(ClientDynamicInventorySelectionActivity.class).setup().get();
    }

    private static void waitForTheInventory(ClientDynamicInventorySelectionActivity screen) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!screen.fullContentRetrieved.get() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            Screens.idle(100);
        }
        Thread.sleep(200);
        Screens.idle(100);
        assertTrue("the retrieval did not end", screen.fullContentRetrieved.get());
    }

    private static void answer(Messenger to, int what, String key, Object value, String key2, Object value2)
            throws Exception {
        Message msg = Message.obtain(null, what);
        Bundle data = new Bundle();
        for (Object[] pair : new Object[][] {{key, value}, {key2, value2}}) {
            if (pair[1] instanceof Integer) {
                data.putInt((String) pair[0], (Integer) pair[1]);
            } else if (pair[1] != null) {
                data.putString((String) pair[0], (String) pair[1]);
            }
        }
        msg.setData(data);
        to.send(msg);
        Screens.idle(100);
    }
}

