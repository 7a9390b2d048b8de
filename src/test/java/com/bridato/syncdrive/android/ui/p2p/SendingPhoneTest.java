package com.bridato.syncdrive.android.ui.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.ContactsContract;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.Screens;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerEnd;
import com.bridato.syncdrive.android.ui.p2p.activities.ContentTransferServerTransferActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTGenericSplashStartupActivity;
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
import com.vallevel.transfer.FakeContactsProvider;
import com.minonia.mct.sdk.content.transfer.utilities.TransferService;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.pairing.qr.QRCode;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * F8/F10, E6, D9, D12: the sending phone, started from its launcher and driven from its landing
 * screen, shows a QR code with its live server port; a second phone (a second transfer service)
 * takes the code, pulls the contacts over the session cipher, and the sending phone moves on by
 * itself to its transferring and end screens. A phone that asks for a PIN gets the one that the
 * sending phone's PIN screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SendingPhoneTest {

    private Application app;
    private TransferServiceRemoteInterface sender;

    /** The launcher keeps what it started in static fields: each test starts it anew. */
    @Before
    @After
    public void stopTheLauncher() throws Exception {
        if (sender != null) {
            sender.stopServer();
        }
        Screens.stopTheLauncher();
    }

    @Test
    public void theLandingServesItsContactsToThePhoneThatScansTheCode() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WifiManager wifi = Screens.joinWifi();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1
        shadowOf(wifi).setDhcpInfo(dhcp);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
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
        Screens.grantManifestPermissions();
        Screens.bindTransferServiceOnBind();

        // launcher → consent (Allow) → landing, the app's services running as Android would run them
        Activity screen = Robolectric.buildActivity(MCTGenericSplashStartupActivity.class).setup().get();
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

        assertTrue(Screens.click(screen, "Start backup"));
        Screens.idle(500);
        QRCodeGenerator qrScreen = (QRCodeGenerator) Screens.next(screen);
        ImageView image = (ImageView) qrScreen.findViewById(R.id.qr_code_image);
        // the layout's placeholder image shows until the code is made
        String scanned = null;
        for (int wait = 0; wait < 50 && scanned == null; wait++) {
            Thread.sleep(100);
            Screens.idle(100);
            scanned = decode(((BitmapDrawable) image.getDrawable()).getBitmap());
        }
        assertNotNull("no QR code shown", scanned);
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

        // the receiving phone takes the code, pulls the chosen category and restores it
        app.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, null, null);
        app.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
        TransferServiceRemoteInterface receiver = service();
        receiver.addRecord("p2p", code.getDeviceName(), code.getVersion(), true);
        receiver.setAccount(code.getExtra());
        assertTrue(receiver.getItemName(2000).contains("\"os\":\"android\""));
        receiver.setOption(40000, null, 100000, true);
        assertTrue(receiver.isRunning());
        File probe = new File(app.getCacheDir(), "probe");
        receiver.setTag(4096, probe.getPath());
        assertEquals(4096, probe.length());
        receiver.beginTransfer(new File(app.getFilesDir(), "received").getPath(), "com.minonia.p2p.TRANSFER_PROGRESS",
                "com.minonia.p2p.CANCEL_RESTORE", 5120, true, false);
        for (int wait = 0; wait < 200 && receiver.isActive(); wait++) {
            Thread.sleep(100);
        }
        Screens.idle(100);
        // the screens the sending phone opened by itself, the last one first
        Intent end = shadowOf(app).getNextStartedActivity();
        Intent transferring = shadowOf(app).getNextStartedActivity();
        assertTrue(open(transferring) instanceof ContentTransferServerTransferActivity);
        assertTrue(open(end) instanceof ContentTransferServerEnd);

        Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, "data1='Jane Doe'", null, null);
        assertEquals(1, c.getCount());
        c.close();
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
        MCTBroadcastManager.registerReceiver2(status, new IntentFilter(MctUpdateBroadcast.ACTION));
        assertTrue(Screens.click(landing, "Start backup"));
        for (int wait = 0; wait < 50 && (ports.isEmpty() || Mct.getInstance().getState() != 100); wait++) {
            Thread.sleep(100);
            Screens.idle(100);
        }
        sender = LauncherIntentService.getTransferServiceRemoteInterface();
        assertEquals(100, Mct.getInstance().getState());

        // the app's exit, as its close and exit buttons leave it: the served inventory is released
        SyncDrive.shutdown(landing);
        Screens.idle(100);
        assertEquals(0, Mct.getInstance().getState());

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
        MCTBroadcastManager.unregisterReceiver2(status);
        assertEquals(Collections.singletonList(sender.getServerPort()), ports);
    }

    @Test
    public void aPhoneAskingForAPinGetsTheOneTheSendingPhoneShows() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sender = service();
        sender.checkFlag(0, false);
        LauncherIntentService.setTransferServiceRemoteInterface(sender);
        TransferServiceRemoteInterface receiver = service();
        receiver.addRecord("p2p", "127.0.0.1", sender.getServerPort(), true);

        // a guess asks the sending phone for its PIN, which it shows, and is refused
        receiver.connectWithPin(5000, "0000");
        Activity pinScreen = open(shadowOf(app).getNextStartedActivity());
        String pin = ((TextView) pinScreen.findViewById(R.id.pin_text)).getText().toString();
        assertEquals(4, pin.length());
        assertEquals(pin.equals("0000"), receiver.isConnected());

        receiver.connectWithPin(5000, pin);
        assertTrue(receiver.isConnected());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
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
