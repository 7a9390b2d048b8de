package com.bridato.syncdrive.android.ui.p2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.EditText;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.ContactsContract;
import android.system.Os;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.Screens;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientDynamicInventorySelectionActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientIpAndPortEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientPinEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferSummaryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerEnd;
import com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerTransferActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTFileSharingActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTGenericSplashStartupActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTQRCodeScanning;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTUserConsentActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.QRCodeGenerator;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.minonia.mct.android.ui.launcher.LauncherIntentService;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.TelephonyTestProvider;
import com.vallevel.transfer.FakeContactsProvider;
import com.minonia.mct.sdk.content.transfer.utilities.TransferService;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.controls.QRSurfaceView;
import com.minonia.mct.sdk.pairing.qr.QRCode;
import com.minonia.p2p.containers.FileShareContent;

import org.apache.commons.io.IOUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sending phone, started from its launcher and driven from its
 * landing screen, shows a QR code with its live server port; the receiving phone (a second transfer
 * service, the launcher's service while its screens run) takes the code on its scanning screen, or
 * the address and the PIN that the sending phone shows, and its screens pull the contacts over the
 * link ciphered with the sending phone's key (its text messages and calls too, which its launcher
 * does not exclude); the sending phone moves on by itself to its
 * transferring and end screens. A file shared from another app on the sending phone opens the
 * receiving phone's selection for shared files.
 */
@RunWith(RobolectricTestRunner.class)
public class SendingPhoneTest {

    private Application app;
    private TransferServiceRemoteInterface sender;
    /** The screens that the sending phone opened by their actions, while the receiving phone's ran. */
    private final List<Intent> senderScreens = new ArrayList<Intent>();

    /** The launcher keeps what it started in static fields: each test starts it anew. */
    @Before
    @After
    public void stopTheLauncher() throws Exception {
        if (sender != null) {
            sender.stopServer();
        }
        Screens.stopTheLauncher();
        FileShareContent.getInstance().setFileShareMode(false);
        SyncDriveApplication.fileShareContent = null;
    }

    @Test
    public void theLandingServesItsContactsTextsAndCallsToThePhoneThatScansTheCode() throws Exception {
        QRCodeGenerator qrScreen = sendingPhoneShowsItsCode();
        String scanned = scannedCode(qrScreen);
        QRCode code = new QRCode(scanned);
        assertEquals("127.0.0.1", code.getDeviceName());
        assertTrue(code.getVersion() > 0);
        assertEquals(sender.getServerPort(), code.getVersion());
        assertEquals(String.valueOf(code.getVersion()),
                ((TextView) qrScreen.findViewById(R.id.port_text)).getText().toString());
        // the address to type by hand carries the same port
        qrScreen.findViewById(R.id.manual_entry_button).performClick();
        Activity manual = Screens.next(qrScreen);
        assertEquals(String.valueOf(code.getVersion()), ((TextView) manual.findViewById(R.id.be)).getText().toString());
        byte[] sendersCipher = wire(code.getVersion());

        // the receiving phone's scanning screen takes the code; its screens pull and restore
        TransferServiceRemoteInterface receiver = receivingPhone();
        MCTQRCodeScanning scanning = Robolectric.buildActivity(MCTQRCodeScanning.class).setup().get();
        QRSurfaceView.Callback camera = ReflectionHelpers.getField(scanning.findViewById(R.id.qr_surface), "callback");
        camera.onCodeScanned(scanned);
        assertTrue(transfer(scanning) instanceof ClientTransferSummaryActivity);
        assertTrue(receiver.isConnected());

        assertContactRestoredOverTheSendersCipher(code.getVersion(), sendersCipher);
        assertEquals(1, Screens.rows("content://sms", "body='See you at noon'"));
        // each call with its own duration
        assertEquals(1, Screens.rows("content://call_log/calls", "number='+15550100' AND duration=42"));
        assertEquals(1, Screens.rows("content://call_log/calls", "number='+15550101' AND duration=17"));
        // the screens the sending phone opened by itself
        LauncherIntentService.setTransferServiceRemoteInterface(sender);
        assertTrue(open(opened("com.minonia.p2p.ACTION_SERVER_TRANSFERRING_ACTIVITY")) instanceof ContentTransferServerTransferActivity);
        assertTrue(open(opened("com.minonia.p2p.ACTION_SERVER_END_ACTIVITY")) instanceof ContentTransferServerEnd);
    }

    @Test
    public void aPhoneGivenThePinTheSendingPhoneShowsReceivesItsContacts() throws Exception {
        sendingPhoneShowsItsCode();
        int port = sender.getServerPort();

        // the receiving phone: the address by hand, Connect; the sending phone shows a PIN
        TransferServiceRemoteInterface receiver = receivingPhone();
        MCTQRCodeScanning scanning = Robolectric.buildActivity(MCTQRCodeScanning.class).setup().get();
        scanning.findViewById(R.id.qr_manual_entry_button).performClick();
        Activity entry = Screens.next(scanning);
        assertTrue(entry instanceof ClientIpAndPortEntryActivity);
        ((EditText) entry.findViewById(R.id.ap)).setText("127.0.0.1");
        ((EditText) entry.findViewById(R.id.be)).setText(String.valueOf(port));
        entry.findViewById(R.id.aO).performClick();
        Activity pinEntry = next(entry);
        assertTrue(pinEntry instanceof ClientPinEntryActivity);
        LauncherIntentService.setTransferServiceRemoteInterface(sender);
        Activity pinScreen = open(opened("com.minonia.p2p.ACTION_SERVER_PIN_ACTIVITY"));
        LauncherIntentService.setTransferServiceRemoteInterface(receiver);
        String pin = ((TextView) pinScreen.findViewById(R.id.pin_text)).getText().toString();
        assertEquals(4, pin.length());
        byte[] sendersCipher = wire(port);

        // the PIN typed on the receiving phone: its screens pull and restore
        EditText field = (EditText) pinEntry.findViewById(R.id.bc);
        field.setText(pin);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(transfer(pinEntry) instanceof ClientTransferSummaryActivity);
        assertTrue(receiver.isConnected());

        assertContactRestoredOverTheSendersCipher(port, sendersCipher);
    }

    @Test
    @Config(shadows = FdLinks.class)
    public void aFileSharedFromAnotherAppOpensTheReceivingSelectionForFiles() throws Exception {
        sendingPhone();
        Screens.grantManifestPermissions();
        Screens.bindTransferServiceOnBind();
        // another app shares a document: Android opens the app's share screen, which starts the app anew
        File notes = new File(app.getFilesDir(), "notes.txt");
        Files.write(notes.toPath(), "shopping list".getBytes("UTF-8"));
        Robolectric.buildActivity(MCTFileSharingActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notes))).setup();
        String scanned = scannedCode(sendingPhoneShowsItsCode(shadowOf(app).getNextStartedActivity()));

        // the receiving phone scans the code: the sending phone's info opens the selection for files
        receivingPhone();
        MCTQRCodeScanning scanning = Robolectric.buildActivity(MCTQRCodeScanning.class).setup().get();
        QRSurfaceView.Callback camera = ReflectionHelpers.getField(scanning.findViewById(R.id.qr_surface), "callback");
        camera.onCodeScanned(scanned);
        assertTrue(((ClientDynamicInventorySelectionActivity) next(scanning)).fileSharingMode);
    }

    @Test
    public void theSendingScreenWarnsWhenWifiDropsWhileItShows() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WifiManager wifi = Screens.joinWifi();
        Screens.bindTransferService();
        ActivityController<ContentTransferServerTransferActivity> sending =
                Robolectric.buildActivity(ContentTransferServerTransferActivity.class).setup();
        // the phone leaves the screen and comes back to it, then its Wi-Fi drops
        sending.pause().stop().restart().start().resume();
        Screens.idle(100);
        wifi.setWifiEnabled(false);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screens.idle(100);

        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotNull("no warning on screen", warning);
        assertTrue(Screens.visibleTexts(warning).contains(app.getString(R.string.connection_lost_title)));
    }

    /** The kernel's links of a process's open files, by which the share screen finds a shared file. */
    @Implements(Os.class)
    public static class FdLinks {
        @Implementation
        protected static String readlink(String path) {
            try {
                return Files.readSymbolicLink(Paths.get(path)).toString();
            } catch (IOException e) {
                return null;
            }
        }
    }

    /** The text of the QR code that the screen shows, once it shows one. */
    private static String scannedCode(QRCodeGenerator qrScreen) throws Exception {
        ImageView image = (ImageView) qrScreen.findViewById(R.id.qr_code_image);
        // the layout's placeholder image shows until the code is made
        String scanned = null;
        for (int wait = 0; wait < 50 && scanned == null; wait++) {
            Thread.sleep(100);
            Screens.idle(100);
            scanned = decode(((BitmapDrawable) image.getDrawable()).getBitmap());
        }
        assertNotNull("no QR code shown", scanned);
        return scanned;
    }

    /** A phone with a contact, on Wi-Fi, started from its launcher: Start backup shows its QR code. */
    private QRCodeGenerator sendingPhoneShowsItsCode() throws Exception {
        sendingPhone();
        Screens.grantManifestPermissions();
        Screens.bindTransferServiceOnBind();
        return sendingPhoneShowsItsCode(new Intent(app, MCTGenericSplashStartupActivity.class));
    }

    /** The sending phone: on Wi-Fi, charged, with a contact, a text message and two calls. */
    private void sendingPhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Screens.chargedOnWifi();
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.RawContacts.STARRED, 0);
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, contact));
        contact = new ContentValues();
        contact.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        contact.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        contact.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, "Jane");
        contact.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "Doe");
        contact.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "Jane Doe");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, contact);
        Robolectric.setupContentProvider(TelephonyTestProvider.class, "sms");
        Robolectric.setupContentProvider(TelephonyTestProvider.class, "call_log");
        ContentValues sms = new ContentValues();
        sms.put("address", "+15550100");
        sms.put("type", 1);
        sms.put("body", "See you at noon");
        sms.put("date", 1500000000000L);
        sms.put("thread_id", 1);
        app.getContentResolver().insert(Uri.parse("content://sms"), sms);
        ContentValues call = new ContentValues();
        call.put("number", "+15550100");
        call.put("duration", 42);
        call.put("type", 1);
        call.put("date", 1500000000000L);
        app.getContentResolver().insert(Uri.parse("content://call_log/calls"), call);
        call.put("number", "+15550101");
        call.put("duration", 17);
        call.put("type", 2);
        app.getContentResolver().insert(Uri.parse("content://call_log/calls"), call);
    }

    /**
     * The app started by the intent: launcher → consent (Allow) → landing, the app's services running
     * as Android would run them; a landing that stays (no file to share) waits for Start backup.
     */
    private QRCodeGenerator sendingPhoneShowsItsCode(Intent start) throws Exception {
        Activity screen = Robolectric.buildActivity(MCTGenericSplashStartupActivity.class, start).setup().get();
        while (!(screen instanceof MobileContentTransferIntro)) {
            for (int wait = 0; wait < 20 && shadowOf(screen).peekNextStartedActivity() == null; wait++) {
                Screens.runServices();
                Thread.sleep(100);
                Screens.idle(500);
            }
            if (screen instanceof MCTUserConsentActivity) {
                Screens.click(screen, "Allow");
                Screens.idle(2000);
            }
            screen = Screens.next(screen);
        }
        sender = LauncherIntentService.getTransferServiceRemoteInterface();
        Screens.idle(500);
        if (shadowOf(screen).peekNextStartedActivity() == null) {
            assertTrue(Screens.click(screen, "Start backup"));
            Screens.idle(500);
        }
        return (QRCodeGenerator) Screens.next(screen);
    }

    /**
     * The receiving phone: its own transfer service, which its launcher leaves to its screens, free
     * space, and none of the sending phone's contacts, messages or calls (the phones share this process's providers).
     */
    private TransferServiceRemoteInterface receivingPhone() {
        ShadowStatFs.registerStats("/", 100000, 50000, 50000);
        app.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, null, null);
        app.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
        app.getContentResolver().delete(Uri.parse("content://sms"), null, null);
        app.getContentResolver().delete(Uri.parse("content://call_log/calls"), null, null);
        TransferServiceRemoteInterface receiver = service();
        LauncherIntentService.setTransferServiceRemoteInterface(receiver);
        return receiver;
    }

    /** The selection that the pairing screen opens, once it has the inventory; Transfer: the summary. */
    private Activity transfer(Activity pairing) throws Exception {
        ClientDynamicInventorySelectionActivity selection = (ClientDynamicInventorySelectionActivity) next(pairing);
        for (int i = 0; i < 100 && !selection.fullContentRetrieved.get(); i++) {
            Thread.sleep(100);
            Screens.idle(100);
        }
        Screens.idle(300);
        selection.findViewById(R.id.mct_selection_transfer).performClick();
        return next(next(selection));
    }

    /**
     * The contact is back, and the receiving phone's client asked for ciphered answers and got
     * them; the sending phone still ciphers with its key (the phones share the process's one
     * cipher: a key of the receiving phone's own would have replaced it).
     */
    private void assertContactRestoredOverTheSendersCipher(int port, byte[] sendersCipher) throws IOException {
        Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, "data1='Jane Doe'", null, null);
        assertEquals(1, c.getCount());
        c.close();
        boolean ciphered = false;
        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("TransferService")) {
            ciphered |= line.msg.contains("responseEncryptHeader= yes");
        }
        assertTrue("nothing ciphered on the link", ciphered);
        assertFalse(Arrays.equals(new byte[64], sendersCipher));
        assertArrayEquals(sendersCipher, wire(port));
    }

    /** What the sending phone's server puts on the wire for a ciphered probe of 64 zero bytes. */
    private static byte[] wire(int port) throws IOException {
        HttpURLConnection probe = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/ping?length=64").openConnection();
        probe.setRequestProperty("x-encrypt", "yes");
        return IOUtils.toByteArray(probe.getInputStream());
    }

    @Test
    public void leavingTheAppReleasesItsSessionAndTheNextStartServesOnce() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(Screens.joinWifi()).setDhcpInfo(new DhcpInfo());
        final List<Integer> ports = new CopyOnWriteArrayList<Integer>();
        BroadcastReceiver status = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("MCT_EVENT_ID", 0) == 26) {
                    ports.add(intent.getIntExtra("MCT_EVENT_LISTENING_PORT", 0));
                }
            }
        };
        Activity landing = Screens.startApp();
        MCTBroadcastManager.registerReceiver(status, new IntentFilter(MctUpdateBroadcast.ACTION));
        assertTrue(Screens.click(landing, "Start backup"));
        for (int wait = 0; wait < 50 && (ports.isEmpty() || Mct.getInstance().getInventoryProgress() != 100); wait++) {
            Thread.sleep(100);
            Screens.idle(100);
        }
        sender = LauncherIntentService.getTransferServiceRemoteInterface();
        assertEquals(100, Mct.getInstance().getInventoryProgress());

        // the app's exit, as its close and exit buttons leave it: the served inventory is released
        SyncDrive.shutdown(landing);
        Screens.idle(100);
        assertEquals(0, Mct.getInstance().getInventoryProgress());

        // started again, the landing's start of sending serves on one port
        sender.stopServer();
        ports.clear();
        while (shadowOf(app).getNextStartedActivity() != null) {
            continue; // the screens the first start opened
        }
        assertTrue(Screens.click(Screens.startApp(), "Start backup"));
        for (int wait = 0; wait < 50 && ports.isEmpty(); wait++) {
            Thread.sleep(100);
            Screens.idle(100);
        }
        Screens.idle(1000);
        sender = LauncherIntentService.getTransferServiceRemoteInterface();
        MCTBroadcastManager.unregisterReceiver(status);
        assertEquals(Collections.singletonList(sender.getServerPort()), ports);
    }

    private Activity next(Activity activity) throws Exception {
        return Screens.nextOfReceivingPhone(activity, senderScreens);
    }

    /** The sending phone's screen of the action, once it has opened it. */
    private Intent opened(String action) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Intent opened; (opened = shadowOf(app).getNextStartedActivity()) != null; ) {
                senderScreens.add(opened);
            }
            for (Intent screen : senderScreens) {
                if (action.equals(screen.getAction())) {
                    return screen;
                }
            }
            Thread.sleep(100);
            Screens.idle(100);
        }
        throw new AssertionError("the sending phone opened no " + action);
    }

    private TransferServiceRemoteInterface service() {
        return TransferServiceRemoteInterface.Stub.asInterface(
                Robolectric.setupService(TransferService.class).onBind(new Intent(app, TransferService.class)));
    }

    /** The screen that Android opens for an intent of the app's own actions. */
    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) throws ClassNotFoundException {
        String name = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                .activityInfo.name;
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup().get();
    }

    /** The text of the QR code the image shows, or null when it shows none. */
    private static String decode(Bitmap image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))),
                    Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        } catch (ReaderException noCode) {
            return null;
        }
    }
}
