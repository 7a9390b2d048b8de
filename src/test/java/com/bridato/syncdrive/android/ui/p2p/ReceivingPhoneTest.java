package com.bridato.syncdrive.android.ui.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Switch;
import androidx.test.platform.app.InstrumentationRegistry;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.view.ViewGroup;

import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.Screens;
import com.bridato.syncdrive.android.ui.application.Graph;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientAppShortcutActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientDynamicInventorySelectionActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientExitActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferStoppedSummaryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientInProgressActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientIpAndPortEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientPinEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientTransferSummaryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTQRCodeScanning;
import com.bridato.syncdrive.android.ui.p2p.activities.MctMdnEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.vouchers.VoucherHandler;
import com.bridato.syncdrive.appserver.AppServer;
import com.bridato.syncdrive.appserver.VoucherServer;
import com.minonia.mct.android.ui.launcher.LauncherIntentService;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.MctTestSupport;
import com.minonia.mct.sdk.TelephonyTestProvider;
import com.minonia.mct.sdk.content.transfer.utilities.TransferService;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.controls.QRSurfaceView;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.p2p.utilities.WireStatistic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The receiving phone, driven from its landing screen, against a sending phone
 * on 127.0.0.1 (the program's own TransferService and p2p server, serving its call log): pairing
 * by QR code, typed address and PIN, selection, the link's speed probed, transfer, app
 * recommendations, summary, a stop, the exit screen. Both
 * phones share this JVM and its providers: the sender's rows are removed once they are scanned.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivingPhoneTest {

    private Application app;
    private VoucherServer vouchers;
    private TransferServiceRemoteInterface source;
    private TransferServiceRemoteInterface target;
    private final String[] pin = new String[1];

    @Before
    public void sendingPhoneServesItsCallLog() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Screens.grantManifestPermissions();
        shadowOf(app).grantPermissions(PermissionConstant.RECEIVE_PERMISSIONS);
        CallLogProvider.holdingOneCall(app);

        // the receiving phone is on Wi-Fi, with free space for what it receives
        WifiManager wifi = Screens.joinWifi();
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        ShadowStatFs.registerStats("/", 100000, 50000, 50000);
        ReflectionHelpers.setStaticField(VoucherHandler.class, "voucherCounts", new HashMap<String, Integer>());
        vouchers = new VoucherServer().add("GOOD-2026").start();

        // the sending phone: Mct scans its call log (and its apps as shortcuts, as the app's
        // setting asks), its server runs and shows a PIN
        source = MctTestSupport.sendingPhone(app, pin);
        Screens.idle(10);
        app.getContentResolver().delete(Uri.parse("content://call_log/calls"), null, null);

        // the receiving phone's launcher has left the engine and its own service bound
        target = MctTestSupport.transferService(app);
        LauncherIntentService.setMobileContentTransfer(Mct.getInstance());
        LauncherIntentService.setTransferServiceRemoteInterface(target);
    }

    @After
    public void tearDown() throws Exception {
        CallLogProvider.held = null;
        source.stopServer();
        vouchers.stop();
        Screens.stopTheLauncher();
    }

    @Test
    public void aScannedCodeConnectsAndTheTickedCallLogArrives() throws Exception {
        WireStatistic link = ContentTransferBaseActivity.wireStatistic;
        long probed = link.getSessionBytes();
        Activity selection = scanTheSendersCode();
        assertTrue(target.isConnected());

        View transfer = selection.findViewById(R.id.mct_selection_transfer);
        View callLogs = toggle(selection, "1 Call logs");
        callLogs.performClick();
        Screens.idle(100);
        assertFalse(transfer.isEnabled());
        callLogs.performClick();
        Screens.idle(100);
        assertTrue(transfer.isEnabled());
        transfer.performClick();

        Activity progress = next(selection);
        assertTrue(progress instanceof ClientInProgressActivity);
        Activity summary = next(progress);
        assertTrue(summary instanceof ClientTransferSummaryActivity);
        assertTrue(Screens.visibleTexts(summary).contains("1 Call logs"));
        Cursor c = app.getContentResolver().query(Uri.parse("content://call_log/calls"), null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("+15550100", c.getString(c.getColumnIndex("number")));
        c.close();
        // the selection probed the link once it had the inventory (1 MiB, then 3 MiB): the speed
        // measured reaches this phone's transfer service
        for (int i = 0; i < 100 && (link.getSessionBytes() < probed + 4194304
                || target.getBytesPerSecond() != link.getBytesPerSecond()); i++) {
            Thread.sleep(100);
        }
        assertTrue(link.getSessionBytes() >= probed + 4194304);
        assertEquals(link.getBytesPerSecond(), target.getBytesPerSecond());

        summary.findViewById(R.id.aP).performClick();
        Intent feedback = null;
        for (int i = 0; i < 50 && feedback == null; i++) {
            Thread.sleep(100);
            Screens.idle(100);
            feedback = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(InAppFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
    }

    @Test
    public void theSendersAppsAreOfferedAsShortcutsBeforeTheSummary() throws Exception {
        // the sending phone has a store-installed app; it offers it as a shortcut, then the app is
        // gone, as this phone does not have it
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Main");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(maps);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(maps, launcher);
        packages.getInternalMutablePackageInfo("com.example.maps").applicationInfo.nonLocalizedLabel = "Maps";
        app.getPackageManager().setInstallerPackageName("com.example.maps", "com.android.vending");
        packages.setApplicationIcon("com.example.maps", new ColorDrawable(Color.GREEN));
        Mct.getInstance().startTransfer("p2p", false, 0, Collections.singletonList("application_shortcuts.sync"));
        Mct.getInstance().getItemCollection("p2p", new ContentProgress() {
        });
        packages.removePackage("com.example.maps");

        Activity selection = scanTheSendersCode();
        selection.findViewById(R.id.mct_selection_transfer).performClick();
        Activity progress = next(selection);
        Activity shortcuts = next(progress);
        assertTrue(shortcuts instanceof ClientAppShortcutActivity);
        assertTrue(Screens.visibleTexts(shortcuts).contains("Maps"));

        // select all: a notice tells how the shortcuts work; Install pins the one shortcut
        ((Switch) shortcuts.findViewById(R.id.i)).setChecked(true);
        assertTrue(Screens.click(ShadowDialog.getLatestDialog(), shortcuts.getString(R.string.fG)));
        shortcuts.findViewById(R.id.g).performClick();
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(app.getPackageName() + "-com.example.maps", pinned.get(0).getId());
        assertEquals("Install Maps", String.valueOf(pinned.get(0).getShortLabel()));

        // back from the system's prompt: the summary
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(shortcuts);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(shortcuts);
        assertTrue(next(shortcuts) instanceof ClientTransferSummaryActivity);
    }

    /** The call log; while restoring is held, writes wait for the user's next step. */
    public static class CallLogProvider extends TelephonyTestProvider {
        public static CountDownLatch held;

        /** Sets up the call log with one call taken from +15550100. */
        public static void holdingOneCall(android.content.Context app) {
            Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
            ContentValues call = new ContentValues();
            call.put("number", "+15550100");
            call.put("duration", 42);
            call.put("type", 1);
            call.put("date", 1500000000000L);
            call.put("new", 0);
            app.getContentResolver().insert(Uri.parse("content://call_log/calls"), call);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            try {
                if (held != null) {
                    held.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return super.insert(uri, values);
        }
    }

    @Test
    public void aStoppedTransferEndsOnTheExitScreen() throws Exception {
        AppServer dataCollection = new AppServer().start();
        CallLogProvider.held = new CountDownLatch(1);
        Activity selection = scanTheSendersCode();
        selection.findViewById(R.id.mct_selection_transfer).performClick();
        Activity progress = next(selection);

        // the user stops at once and confirms
        progress.findViewById(R.id.aW).performClick();
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), progress.getString(R.string.yes)));
        Activity stopped = next(progress);
        CallLogProvider.held.countDown();
        assertTrue(stopped instanceof ClientTransferStoppedSummaryActivity);
        // its title, once its list is drawn, does not call the stopped transfer complete
        Screens.idle(300);
        assertFalse(Screens.visibleTexts(stopped).toString(), Screens.visibleTexts(stopped).contains("Transfer complete"));
        // the data collection names the selected call log's category as the selection screen does
        String selected = null;
        for (int i = 0; i < 50 && selected == null; i++) {
            Thread.sleep(100);
            for (String body : dataCollection.getPosted("/dc/upload")) {
                JSONObject event = new JSONObject(body);
                if ("MCTContent".equals(event.getString("event"))
                        && "1".equals(event.getJSONObject("values").getString("selected_items"))) {
                    selected = event.getJSONObject("values").getString("name");
                }
            }
        }
        dataCollection.stop();
        assertEquals("Call logs", selected);

        stopped.findViewById(R.id.aP).performClick();
        Activity exit = next(stopped);
        assertTrue(exit instanceof ClientExitActivity);
        exit.findViewById(R.id.ad).performClick();
        // leaving keeps the recommended apps this phone does not have for the next start
        assertEquals("com.example.notes,com.example.photos", new Graph().preferences().getString("recommended_apps"));
    }

    @Test
    public void aTypedAddressAndTheShownPinConnect() throws Exception {
        Activity pinEntry = toPinEntry(toAddressEntry());
        EditText field = (EditText) pinEntry.findViewById(R.id.bc);
        field.setText(pin[0]);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        Activity selection = toSelection(pinEntry);
        assertTrue(target.isConnected());
        assertNotNull(toggle(selection, "1 Call logs"));
    }

    @Test
    public void aMalformedAddressAndAWrongPinAreRefused() throws Exception {
        Activity entry = toAddressEntry();
        EditText ip = (EditText) entry.findViewById(R.id.ap);
        EditText port = (EditText) entry.findViewById(R.id.be);
        ip.requestFocus();
        ip.setText("127.0.0");
        port.requestFocus();
        port.setText(String.valueOf(source.getCount()));
        assertEquals(entry.getString(R.string.cE), String.valueOf(ip.getError()));
        assertFalse(entry.findViewById(R.id.aO).isEnabled());

        Activity pinEntry = toPinEntry(entry);
        EditText field = (EditText) pinEntry.findViewById(R.id.bc);
        field.setText(pin[0].startsWith("1") ? "2" + pin[0].substring(1) : "1" + pin[0].substring(1));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        String refused = pinEntry.getString(R.string.bw);
        for (int i = 0; i < 50 && !shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), refused); i++) {
            Thread.sleep(100);
            Screens.idle(100);
        }

        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), refused));
        assertFalse(target.isConnected());
        assertNull(shadowOf(pinEntry).getNextStartedActivity());
    }

    /** Landing, Pair wireless devices, the phone number, a voucher: the scanning screen. */
    private MCTQRCodeScanning toScanning() throws Exception {
        MobileContentTransferIntro landing = Robolectric.buildActivity(MobileContentTransferIntro.class).setup().get();
        landing.findViewById(R.id.pair_wireless_devices_button).performClick();
        Intent askNumber = shadowOf(landing).peekNextStartedActivity();
        MctMdnEntryActivity number = (MctMdnEntryActivity) next(landing);
        EditText mdn = (EditText) number.findViewById(R.id.mdn_input);
        mdn.setText("(555) 555-0100");
        mdn.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(landing).receiveResult(askNumber, shadowOf(number).getResultCode(), shadowOf(number).getResultIntent());
        assertEquals("5555550100", ReflectionHelpers.getField(landing, "manualMdn"));

        Activity voucher = next(landing);
        ((EditText) voucher.findViewById(R.id.voucher_code)).setText("GOOD-2026");
        voucher.findViewById(R.id.voucher_submit_button).performClick();
        return (MCTQRCodeScanning) next(voucher);
    }

    /** The camera view hands the sending phone's decoded code to its callback: the selection. */
    private Activity scanTheSendersCode() throws Exception {
        MCTQRCodeScanning scanning = toScanning();
        QRSurfaceView.Callback camera = ReflectionHelpers.getField(scanning.findViewById(R.id.qr_surface), "callback");
        camera.onCodeScanned("a,127.0.0.1," + source.getCount() + ",HomeNetwork,,");
        return toSelection(scanning);
    }

    /** The scanning screen's manual entry: the address screen. */
    private Activity toAddressEntry() throws Exception {
        MCTQRCodeScanning scanning = toScanning();
        scanning.findViewById(R.id.qr_manual_entry_button).performClick();
        Activity entry = next(scanning);
        assertTrue(entry instanceof ClientIpAndPortEntryActivity);
        return entry;
    }

    /** The typed address of the sending phone, Connect: the PIN screen. */
    private Activity toPinEntry(Activity entry) throws Exception {
        ((EditText) entry.findViewById(R.id.ap)).setText("127.0.0.1");
        ((EditText) entry.findViewById(R.id.be)).setText(String.valueOf(source.getCount()));
        entry.findViewById(R.id.aO).performClick();
        Activity pinEntry = next(entry);
        assertTrue(pinEntry instanceof ClientPinEntryActivity);
        return pinEntry;
    }

    /** The selection screen once it has the sending phone's inventory. */
    private static Activity toSelection(Activity pairing) throws Exception {
        ClientDynamicInventorySelectionActivity selection = (ClientDynamicInventorySelectionActivity) next(pairing);
        for (int i = 0; i < 100 && !selection.fullContentRetrieved.get(); i++) {
            Thread.sleep(100);
            Screens.idle(100);
        }
        Screens.idle(300);
        return selection;
    }

    /** The switch of the selection row showing the text, as the list draws it. */
    private static View toggle(Activity selection, String text) {
        ListView list = (ListView) selection.findViewById(R.id.mct_selection_listViewMedia);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (text.equals(String.valueOf(((TextView) row.findViewById(R.id.z)).getText()))) {
                return row.findViewById(R.id.A);
            }
        }
        return null;
    }

    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static Activity next(Activity activity) throws Exception {
        return Screens.nextOfReceivingPhone(activity, null);
    }
}
