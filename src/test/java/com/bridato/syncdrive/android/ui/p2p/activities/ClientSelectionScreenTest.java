package com.bridato.syncdrive.android.ui.p2p.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbConfiguration;
import android.media.AudioManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.Screens;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.p2p.vouchers.VoucherHandler;
import com.bridato.syncdrive.appserver.VoucherServer;
import com.minonia.mct.android.ui.launcher.LauncherIntentService;
import com.minonia.mct.android.ui.launcher.iosotg.iosOTGInternalBoundService;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.MctTestSupport;
import com.minonia.mct.sdk.TelephonyTestProvider;
import com.minonia.mct.sdk.content.restore.RestoreManager;
import com.minonia.mct.sdk.content.transfer.db.DB_TARGET_SIDE;
import com.minonia.mct.sdk.content.transfer.utilities.TransferService;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.otg.MtpPhone;
import com.minonia.mct.sdk.otg.OTGManager;
import com.vallevel.transfer.FakeContactsProvider;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The receiving phone's selection screen, built from the real application; the
 * same screen reached from the app's start with a phone on the USB cable, and the restore after it.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientSelectionScreenTest {

    private VoucherServer vouchers;
    private volatile Messenger backupService;
    private final List<String> progressed = new CopyOnWriteArrayList<String>();

    @After
    public void unbind() {
        if (vouchers != null) {
            vouchers.stop();
        }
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
     * From the app's start with an Android phone on the USB cable (Android's attach
     * intent), read over MTP: the start reaches the OTG selection, whose scans take the phone's
     * photos and the contact and settings that its status files name into the target database;
     * the transfer restores them on this phone and the summary opens.
     */
    @Test
    @Config(shadows = MtpPhone.class)
    public void anAndroidPhoneOnTheCableIsRestoredFromTheAppsStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        File phone = new File(app.getCacheDir(), "otg-phone");
        FileUtils.deleteQuietly(phone);
        FileUtils.write(new File(phone, "DCIM/Camera/IMG_0001.jpg"), "jpeg 1", "UTF-8");
        FileUtils.write(new File(phone, "DCIM/Camera/IMG_0002.jpg"), "jpeg 2", "UTF-8");
        // the responder folder of the phone's app, with the status files of its finished scan (its
        // user did not let it read messages and calls)
        final File responder = new File(phone, "SncrOtgResponderMTP-1700000000000");
        final File knock = new File(responder, "responder-action-1700000000001.syn");
        FileUtils.write(knock, "1", "UTF-8");
        String[] files = {
                "standard-items-status-1700000000002.syn", "contacts.sync:1:0;settings.sync:1:0;",
                "contacts-status-1700000000002.syn", "ready:s1contacts.sync.vcf",
                "messages-status-1700000000002.syn", "denied:denied",
                "calls-status-1700000000002.syn", "denied:denied",
                "settings-status-1700000000002.syn", "ready:settings.sync.json",
                // its sound and screen settings
                "settings.sync.json", "{\"wifis\":[{\"ringmode\":\"2\",\"ringvolume\":\"100\",\"mediavolume\":\"50\","
                        + "\"systemvolume\":\"100\",\"notifcationvolume\":\"100\",\"Alaramclockvolume\":\"50\","
                        + "\"voicecallvolume\":\"100\",\"screentimeout\":\"120000\",\"screenfontsize\":\"1.15\"}]}",
                "s1contacts.sync.vcf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><item-list count=\"1\"><item id=\"1\"><![CDATA["
                        + "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Lee;Ann;;;\r\nTEL;CELL:+15550101\r\nEND:VCARD\r\n]]></item></item-list>"};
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
        BroadcastReceiver counts = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.append(intent.getStringExtra("partial-inventory"));
            }
        };
        MCTBroadcastManager.getInstance(app);
        MCTBroadcastManager.registerReceiver(counts, new IntentFilter("com.minonia.p2p.ACTION_GET_CONTENT_PROGRESS"));
        ClientDynamicInventorySelectionActivity selection = startWith(cable(0x18d1));
        waitForTheInventory(selection);
        MCTBroadcastManager.unregisterReceiver(counts);
        DB_TARGET_SIDE target = new DB_TARGET_SIDE(app);
        assertEquals(2, target.getItemCollection(null, null).getCategory("photos.sync").size());
        // each photo is counted once
        assertTrue(announced.toString(), announced.indexOf("photos.sync:2:") >= 0
                && !announced.toString().matches(".*photos\\.sync:([013-9]|\\d\\d).*"));
        assertEquals(1, target.getStandardItem("contacts.sync").getCount());

        // this phone's own sound and screen settings
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);

        Activity summary = transfer(selection);
        assertTrue(String.valueOf(summary), summary instanceof ClientTransferSummaryActivity);
        // the settings restored as their categories: the other phone's volumes, screen-off timeout and font scale
        assertTrue(progressed.toString(), progressed.containsAll(Arrays.asList("contacts.sync", "wifi")));
        assertEquals(120000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(1.15f, app.getResources().getConfiguration().fontScale, 0f);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("jpeg 2", FileUtils.readFileToString(
                new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0002.jpg"), "UTF-8"));
        assertEquals(1, contacts(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "Lee"));
        // its vCard 2.1 mobile number (TEL;CELL) with its type, and the contact not partly transferred
        assertEquals(1, Screens.rows("content://com.android.contacts/data", "data1 = '+15550101' AND data2 = "
                + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
        assertEquals(0, RestoreManager.getPartiallyTransferredCount());
    }

    /**
     * From the app's start with an iPhone on the USB cable. The backup service
     * answers the app's start request (trust needed, device id, progress, exit 1); the backup it
     * made (two contacts with a mobile, a home and a work number, a call, a received and a sent
     * text, two photos and a video) is parsed into the target database, and the transfer restores
     * them here: the numbers with their types, the texts with their own times, the media with
     * their bytes.
     */
    @Test
    public void anIphoneBackupIsRestoredFromTheAppsStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(TelephonyTestProvider.class, "call_log");
        Robolectric.setupContentProvider(TelephonyTestProvider.class, "sms");
        final String udid = "00008030001a2b3c4d5e6f708192a3b4c5d6e7f8";
        final File backup = new File(Environment.getExternalStorageDirectory(), "ios-otg-backup/" + udid);
        FileUtils.deleteQuietly(backup.getParentFile());
        ClientDynamicInventorySelectionActivity screen = startWithAnIphone();

        // the backup it made (hashed layout): the iPhone's call history, address book, texts and
        // photo library with two photos and a video
        String calls = "5a4935c78a5255723f707230a451d79c540d2741";
        String book = "31bb7ba8914766d4ba40d6dfb6113c8b614be442";
        String texts = "3d0d7e5fb2ce288813306e4d4636395e047a3d28";
        String library = "12b144c0bd44f2b3dffd9186d3f9c05b917cee25";
        String[] media = {"b1a0d1e0c1f2a3b4c5d6e7f8091a2b3c4d5e6f70", "c2b1e2f1d2a3b4c5d6e7f8091a2b3c4d5e6f7081",
                "d3c2f3a2e3b4c5d6e7f8091a2b3c4d5e6f708192"};
        SQLiteDatabase manifest = backupFile(backup, "Manifest.db");
        manifest.execSQL("CREATE TABLE Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT, flags INTEGER, file BLOB)");
        manifest.execSQL("INSERT INTO Files VALUES (?, 'WirelessDomain', 'Library/CallHistoryDB/CallHistory.storedata', 1, NULL),"
                + " (?, 'HomeDomain', 'Library/AddressBook/AddressBook.sqlitedb', 1, NULL),"
                + " (?, 'HomeDomain', 'Library/SMS/sms.db', 1, NULL),"
                + " (?, 'CameraRollDomain', 'Media/PhotoData/Photos.sqlite', 1, NULL),"
                + " (?, 'CameraRollDomain', 'Media/DCIM/100APPLE/IMG_0001.JPG', 1, NULL),"
                + " (?, 'CameraRollDomain', 'Media/DCIM/100APPLE/IMG_0002.JPG', 1, NULL),"
                + " (?, 'CameraRollDomain', 'Media/DCIM/100APPLE/IMG_0003.MOV', 1, NULL)",
                new Object[] {calls, book, texts, library, media[0], media[1], media[2]});
        manifest.close();
        SQLiteDatabase photos = backupFile(backup, library.substring(0, 2) + "/" + library);
        photos.execSQL("CREATE TABLE ZGENERICASSET (Z_PK INTEGER PRIMARY KEY, ZTRASHEDSTATE INTEGER, ZDIRECTORY TEXT, ZFILENAME TEXT)");
        photos.execSQL("INSERT INTO ZGENERICASSET (ZTRASHEDSTATE, ZDIRECTORY, ZFILENAME) VALUES (0, 'DCIM/100APPLE', 'IMG_0001.JPG'),"
                + " (0, 'DCIM/100APPLE', 'IMG_0002.JPG'), (0, 'DCIM/100APPLE', 'IMG_0003.MOV')");
        photos.close();
        for (int i = 0; i < media.length; i++) {
            FileUtils.write(new File(backup, media[i].substring(0, 2) + "/" + media[i]), "iphone media " + (i + 1), "UTF-8");
        }
        SQLiteDatabase sms = backupFile(backup, texts.substring(0, 2) + "/" + texts);
        sms.execSQL("CREATE TABLE handle (ROWID INTEGER PRIMARY KEY, id TEXT)");
        sms.execSQL("CREATE TABLE message (ROWID INTEGER PRIMARY KEY, guid TEXT, text TEXT, handle_id INTEGER, subject TEXT,"
                + " account TEXT, date INTEGER, date_read INTEGER, date_delivered INTEGER, is_from_me INTEGER,"
                + " cache_has_attachments INTEGER, cache_roomnames TEXT)");
        sms.execSQL("INSERT INTO handle (id) VALUES ('+15551230001')");
        // seconds since 2001: 600000000 is 2020-01-06 10:40:00 UTC
        sms.execSQL("INSERT INTO message (guid, text, handle_id, account, date, is_from_me, cache_has_attachments) VALUES"
                + " ('g1', 'Running late', 1, 'p:+15550000', 600000000, 0, 0), ('g2', 'On my way', 1, 'p:+15550000', 600000100, 1, 0)");
        sms.close();
        SQLiteDatabase history = backupFile(backup, calls.substring(0, 2) + "/" + calls);
        history.execSQL("CREATE TABLE ZCALLRECORD (Z_PK INTEGER PRIMARY KEY, ZDATE REAL, ZORIGINATED INTEGER, ZADDRESS BLOB, ZDURATION REAL)");
        history.execSQL("INSERT INTO ZCALLRECORD VALUES (1, 518000000, 1, ?, 65.5)", new Object[] {"+15551230001".getBytes("UTF-8")});
        history.close();
        SQLiteDatabase people = backupFile(backup, book.substring(0, 2) + "/" + book);
        people.execSQL("CREATE TABLE ABPerson (ROWID INTEGER PRIMARY KEY, Prefix TEXT, Suffix TEXT, First TEXT, Middle TEXT,"
                + " Last TEXT, Note TEXT, Nickname TEXT, Organization TEXT, Department TEXT, JobTitle TEXT, Birthday TEXT)");
        people.execSQL("INSERT INTO ABPerson (First, Last) VALUES ('Ann', 'Lee'), ('Bob', 'Lee')");
        people.execSQL("CREATE TABLE ABMultiValue (record_id INTEGER, property INTEGER, label INTEGER, value TEXT)");
        people.execSQL("CREATE TABLE ABMultiValueLabel (value TEXT)");
        people.execSQL("INSERT INTO ABMultiValueLabel (value) VALUES ('_$!<Mobile>!$_'), ('_$!<Home>!$_'), ('_$!<Work>!$_')");
        people.execSQL("INSERT INTO ABMultiValue VALUES (1, 3, 1, '+15550201'), (1, 3, 2, '+15550202'), (2, 3, 3, '+15550203')");
        people.close();

        answer(backupService, 3, "statusCode", 0, "statusMsg", "TRUST NEEDED");
        answer(backupService, 5, "deviceId", udid, null, null);
        answer(backupService, 6, "current_progress_percent", 100, "overall_progress_percent", 100);
        answer(backupService, 4, "exitCode", 1, "exitMsg", "SUCCESS");
        waitForTheInventory(screen);
        DB_TARGET_SIDE target = new DB_TARGET_SIDE(app);
        assertEquals(1, target.getStandardItem("calllogs.sync").getCount());
        assertEquals(2, target.getStandardItem("contacts.sync").getCount());
        assertEquals(2, target.getItemCollection(null, null).getCategory("photos.sync").size());
        assertEquals(1, target.getItemCollection(null, null).getCategory("videos.sync").size());

        Activity summary = transfer(screen);
        assertTrue(String.valueOf(summary), summary instanceof ClientTransferSummaryActivity);
        assertTrue(progressed.toString(), progressed.containsAll(Arrays.asList("contacts.sync", "calllogs.sync", "messages.sync")));
        assertEquals(2, contacts(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "Lee"));
        Cursor call = app.getContentResolver().query(Uri.parse("content://call_log/calls"), null, null, null, null);
        assertTrue(call.moveToFirst());
        assertEquals("+15551230001", call.getString(call.getColumnIndex("number")));
        call.close();
        // the numbers with their types, and no contact partly transferred
        String phone = "content://com.android.contacts/data";
        assertEquals(1, Screens.rows(phone, "data1 = '+15550201' AND data2 = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
        assertEquals(1, Screens.rows(phone, "data1 = '+15550202' AND data2 = " + ContactsContract.CommonDataKinds.Phone.TYPE_HOME));
        assertEquals(1, Screens.rows(phone, "data1 = '+15550203' AND data2 = " + ContactsContract.CommonDataKinds.Phone.TYPE_WORK));
        assertEquals(0, RestoreManager.getPartiallyTransferredCount());
        // the received and the sent text, each at its own time (2001 + 600000000 s, and 100 s later)
        assertEquals(1, Screens.rows("content://sms", "body = 'Running late' AND type = 1 AND date = 1578307200000"));
        assertEquals(1, Screens.rows("content://sms", "body = 'On my way' AND type = 2 AND date = 1578307300000"));
        // the photos and the video with their bytes
        for (int i = 1; i <= 3; i++) {
            assertEquals("iphone media " + i, FileUtils.readFileToString(new File(Environment.getExternalStorageDirectory(),
                    "Media/DCIM/100APPLE/IMG_000" + i + (i < 3 ? ".JPG" : ".MOV")), "UTF-8"));
        }
    }

    /** From the app's start, an iPhone backup without a photo library (-188): its notice, which the user acknowledges. */
    @Test
    public void anIphoneBackupWithoutPhotosShowsItsNotice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final String udid = "00008030001a2b3c4d5e6f708192a3b4c5d6e7f8";
        final File backup = new File(Environment.getExternalStorageDirectory(), "ios-otg-backup/" + udid);
        FileUtils.deleteQuietly(backup.getParentFile());
        ClientDynamicInventorySelectionActivity screen = startWithAnIphone();
        SQLiteDatabase manifest = backupFile(backup, "Manifest.db");
        manifest.execSQL("CREATE TABLE Files (fileID TEXT PRIMARY KEY, domain TEXT, relativePath TEXT, flags INTEGER, file BLOB)");
        manifest.close();

        answer(backupService, 5, "deviceId", udid, null, null);
        answer(backupService, 4, "exitCode", 1, "exitMsg", "SUCCESS");
        waitForTheInventory(screen);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue("no notice of the photo library", notice != null && notice.isShowing());
        assertTrue(Screens.click(notice, app.getString(R.string.fG)));
    }

    /** From the app's start, an iPhone whose backup ends without room for it (exit -105): its failure dialog. */
    @Test
    public void aFailedIphoneBackupShowsItsFailure() throws Exception {
        ClientDynamicInventorySelectionActivity screen = startWithAnIphone();
        answer(backupService, 4, "exitCode", -105, "exitMsg", "INSUFFICIENT FREESPACE");
        // the screen's failure dialog: not enough space on this phone for the backup
        String failure = "There is not enough space on this phone for the iPhone backup.";
        for (int i = 0; i < 100 && !Screens.visibleTexts(ShadowDialog.getLatestDialog()).contains(failure); i++) {
            Thread.sleep(50);
            Screens.idle(100);
        }
        assertTrue(Screens.visibleTexts(ShadowDialog.getLatestDialog()).toString(),
                ShadowDialog.getLatestDialog().isShowing() && Screens.visibleTexts(ShadowDialog.getLatestDialog()).contains(failure));
        assertFalse(screen.fullContentRetrieved.get());
    }

    /**
     * The app's start with an iPhone on the cable; the backup service, as Android binds it to the
     * app, takes the start request and keeps the messenger that its answers go to (backupService).
     */
    private ClientDynamicInventorySelectionActivity startWithAnIphone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Handler service = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                backupService = msg.what == 1 ? msg.replyTo : backupService;
            }
        };
        ComponentName backup = new ComponentName(app, iosOTGInternalBoundService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(backup), backup,
                new Messenger(service).getBinder());
        ClientDynamicInventorySelectionActivity screen = startWith(cable(0x05ac));
        for (int i = 0; i < 100 && backupService == null; i++) {
            Thread.sleep(50);
            Screens.idle(100);
        }
        assertNotNull("no start request gave the service a messenger for its answers", backupService);
        return screen;
    }

    private static SQLiteDatabase backupFile(File backup, String name) {
        new File(backup, name).getParentFile().mkdirs();
        return SQLiteDatabase.openOrCreateDatabase(new File(backup, name), null);
    }

    /** A phone on this phone's USB cable (its MTP interface, the user's leave to use it): Android's attach intent. */
    private static Intent cable(int vendorId) {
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
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(device, true);
        return new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
    }

    /** The app's start as Android starts it: the landing's voucher gate, then the OTG selection. */
    private ClientDynamicInventorySelectionActivity startWith(Intent start) throws Exception {
        // this phone has free space for what it receives
        ShadowStatFs.registerStats("/", 100000, 50000, 50000);
        ReflectionHelpers.setStaticField(VoucherHandler.class, "voucherCounts", new HashMap<String, Integer>());
        vouchers = new VoucherServer().add("GOOD-2026").start();
        Activity voucher = Screens.startApp(start);
        ((EditText) voucher.findViewById(R.id.voucher_code)).setText("GOOD-2026");
        voucher.findViewById(R.id.voucher_submit_button).performClick();
        Activity selection = Screens.nextOfReceivingPhone(voucher, null);
        assertTrue(String.valueOf(selection), selection instanceof ClientDynamicInventorySelectionActivity);
        return (ClientDynamicInventorySelectionActivity) selection;
    }

    /**
     * Transfer on the selection: the progress screen, then the screen it opens at the end; the
     * categories that the service's progress named meanwhile go to progressed.
     */
    private Activity transfer(Activity selection) throws Exception {
        BroadcastReceiver progress = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getBundleExtra("progress");
                if (bundle != null && !intent.hasExtra("FINISHED_ID")) {
                    progressed.add(bundle.getString("item_category_name"));
                }
            }
        };
        MCTBroadcastManager.registerReceiver(progress, new IntentFilter("com.minonia.p2p.TRANSFER_PROGRESS"));
        selection.findViewById(R.id.mct_selection_transfer).performClick();
        Activity end = Screens.nextOfReceivingPhone(Screens.nextOfReceivingPhone(selection, null), null);
        MCTBroadcastManager.unregisterReceiver(progress);
        return end;
    }

    private static int contacts(String column, String value) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                null, column + " = ?", new String[] {value}, null);
        int count = c.getCount();
        c.close();
        return count;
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

