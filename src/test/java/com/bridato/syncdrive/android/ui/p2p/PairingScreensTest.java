package com.bridato.syncdrive.android.ui.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.Screens;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientIpAndPortEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctMdnEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MctWiFiOptionsActivity;
import com.minonia.mct.ui.fragments.SelectWiFiNetworkFragment;
import com.minonia.mct.ui.fragments.SetupWiFiNetworkFragment;
import com.bridato.syncdrive.android.ui.p2p.activities.ServerIpAndPortDisplayActivity;
import com.minonia.mct.sdk.pairing.qr.QRCode;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTQRCodeScanning;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTQRCodeScanningWifiDirect;
import com.bridato.syncdrive.android.ui.p2p.activities.MctContentRetrievingAbstractActivity;
import com.bridato.syncdrive.android.ui.util.MctConnectionHelper;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Timer;

/** Sending-side pairing, receiving-side pairing, phone number entry. */
@RunWith(RobolectricTestRunner.class)
public class PairingScreensTest {

    @Before
    public void bindTransferService() {
        Screens.bindTransferService();
    }

    @After
    public void unbindTransferService() {
        Screens.unbindTransferService();
    }

    @Test
    public void theSenderShowsTheWifiDirectNetworkToJoin() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServerIpAndPortDisplayActivity.class)
                .putExtra("ssid", "DIRECT-ab-Phone").putExtra("passphrase", "s3cret-pass");
        ServerIpAndPortDisplayActivity screen =
                Robolectric.buildActivity(ServerIpAndPortDisplayActivity.class, intent).setup().get();

        assertEquals("DIRECT-ab-Phone", ((TextView) screen.findViewById(R.id.bZ)).getText().toString());
        assertEquals("s3cret-pass", ((TextView) screen.findViewById(R.id.be)).getText().toString());
    }

    @Test
    public void connectStaysOffUntilAnAddressAndPortAreTyped() {
        ClientIpAndPortEntryActivity screen = Robolectric.buildActivity(ClientIpAndPortEntryActivity.class).setup().get();
        EditText ip = (EditText) screen.findViewById(R.id.ap);
        EditText port = (EditText) screen.findViewById(R.id.be);

        assertFalse(screen.findViewById(R.id.aO).isEnabled());
        ip.setText("");
        port.setText("9999");
        assertFalse(screen.findViewById(R.id.aO).isEnabled());
        ip.setText("127.0.0.1");
        assertTrue(screen.findViewById(R.id.aO).isEnabled());
        port.setText("70000");
        assertFalse(screen.findViewById(R.id.aO).isEnabled());
    }

    @Test
    public void aScannedCodeLeadsToTheSendersContent() throws Exception {
        MCTQRCodeScanning screen = Robolectric.buildActivity(MCTQRCodeScanning.class).setup().get();

        screen.onQrCodeScanned("a,127.0.0.1,9999,HomeNetwork,,");
        // the screen connects off the UI thread, then opens the selection
        for (int i = 0; i < 50 && shadowOf(screen).peekNextStartedActivity() == null; i++) {
            Thread.sleep(100);
            Screens.idle(100);
        }

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        assertEquals("127.0.0.1", next.getStringExtra("SOURCE_PARAMETER_QRCODE_IP_OBJ"));
        assertEquals(QRCode.Os.android, next.getSerializableExtra("SOURCE_PARAMETER_QRCODE_OS_OBJ"));
    }

    @Test
    public void aFormedWifiDirectGroupIsProbedOffTheUiThread() throws Exception {
        ServerSocket slowPhone = slowPhone();
        MCTQRCodeScanningWifiDirect screen = Robolectric.buildActivity(MCTQRCodeScanningWifiDirect.class).setup().get();
        WifiP2pInfo group = new WifiP2pInfo();
        group.groupFormed = true;
        group.groupOwnerAddress = InetAddress.getByName("127.0.0.1");

        long start = System.currentTimeMillis();
        screen.handleConnected(group, new WifiP2pDevice());
        assertTrue("the UI thread waited for the other phone", System.currentTimeMillis() - start < 2000);
        assertTheSelectionOpensOnceThePhoneAnswers(screen, slowPhone);
    }

    @Test
    public void aRefusedWifiDirectConnectFallsBackOffTheUiThread() throws Exception {
        ServerSocket slowPhone = slowPhone();
        MCTQRCodeScanningWifiDirect screen = Robolectric.buildActivity(MCTQRCodeScanningWifiDirect.class).setup().get();
        ReflectionHelpers.setField(screen, "p2pId", "Phone-P2P");
        ReflectionHelpers.setField(screen, "connectionLimitTimer", new Timer());
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = "Phone-P2P";
        peer.deviceAddress = "02:00:00:00:00:02";
        shadowOf((WifiP2pManager) screen.getSystemService(Context.WIFI_P2P_SERVICE)).setNextActionFailure(WifiP2pManager.BUSY);
        screen.onPeerListAvailable(ReflectionHelpers.callConstructor(WifiP2pDeviceList.class,
                ReflectionHelpers.ClassParameter.from(ArrayList.class, new ArrayList<WifiP2pDevice>(Collections.singletonList(peer)))));

        long start = System.currentTimeMillis();
        Screens.idle(100); // the refusal arrives
        assertTrue("the UI thread waited for the other phone", System.currentTimeMillis() - start < 2000);
        assertTheSelectionOpensOnceThePhoneAnswers(screen, slowPhone);
    }

    /** The other phone's port, scanned from its code: it takes connections and stays silent. */
    private static ServerSocket slowPhone() throws IOException {
        ServerSocket phone = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        ReflectionHelpers.setStaticField(MctContentRetrievingAbstractActivity.class, "qrCode",
                new QRCode("a,127.0.0.1," + phone.getLocalPort() + ",HomeNetwork,,"));
        return phone;
    }

    private static void assertTheSelectionOpensOnceThePhoneAnswers(Activity screen, ServerSocket phone) throws Exception {
        phone.close();
        for (int i = 0; i < 100 && shadowOf(screen).peekNextStartedActivity() == null; i++) {
            Thread.sleep(100);
            Screens.idle(100);
        }
        ReflectionHelpers.setStaticField(MctContentRetrievingAbstractActivity.class, "qrCode", null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        assertEquals("127.0.0.1", next.getStringExtra("SOURCE_PARAMETER_QRCODE_IP_OBJ"));
    }

    @Test
    public void theWifiOptionsShowTheNetworkList() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = Screens.joinWifi();
        // as the failed-connection dialog's options button opens it
        MctWiFiOptionsActivity screen = Robolectric.buildActivity(MctWiFiOptionsActivity.class).setup().get();

        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("mct_wifi_select") instanceof SelectWiFiNetworkFragment);
        assertTrue(((android.view.ViewGroup) screen.findViewById(R.id.fragment_container)).getChildCount() > 0);
        // the list's count and empty texts as the scans and the Wi-Fi switch go
        wifiBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertTrue(Screens.visibleTexts(screen).containsAll(Arrays.asList("No Wi-Fi networks found", "Looking for Wi-Fi networks…")));
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("HomeNetwork", "02:00:00:00:00:01", "[WPA2-PSK-CCMP]", -50, 2412)));
        wifiBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertTrue(Screens.visibleTexts(screen).contains("Available Wi-Fi networks"));
        wifi.setWifiEnabled(false);
        wifiBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertTrue(Screens.visibleTexts(screen).contains("Turn on Wi-Fi to see the networks"));
    }

    @Test
    public void backFromANetworksSetupShowsTheNetworkListAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = Screens.joinWifi();
        MctWiFiOptionsActivity screen = Robolectric.buildActivity(MctWiFiOptionsActivity.class).setup().get();
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("HomeNetwork", "02:00:00:00:00:01", "[WPA2-PSK-CCMP]", -50, 2412)));
        wifiBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // a network without a saved password opens its setup
        ListView list = (ListView) screen.getSupportFragmentManager().findFragmentByTag("mct_wifi_select")
                .getView().findViewById(com.minonia.mct.sdk.R.id.Z);
        list.performItemClick(null, 0, 0);
        Screens.idle(100);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SetupWiFiNetworkFragment);

        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Screens.idle(100);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SelectWiFiNetworkFragment);
    }

    @Test
    public void networksOnOther5GhzChannelsDoNotLowerTheInterferenceQoe() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNetwork", "02:00:00:00:00:01", "[WPA2-PSK-CCMP]", -50, 5180),
                ShadowScanResult.newInstance("DIRECT-ab-Phone", "02:00:00:00:00:02", "[WPA2-PSK-CCMP]", -50, 5500),
                ShadowScanResult.newInstance("Neighbour", "02:00:00:00:00:03", "[WPA2-PSK-CCMP]", -50, 5500)));

        org.json.JSONArray qoe = MctConnectionHelper.buildInterferenceJson(RuntimeEnvironment.getApplication(),
                new ArrayList<String>(Arrays.asList("HomeNetwork", "DIRECT-ab-Phone", "Neighbour")));

        // 5180 (channel 36) and 5500 (channel 100) are far apart; the two on 5500 share a channel
        assertEquals(String.format("%.3f", 1.0), qoe.getJSONObject(0).get("InterferenceQoE"));
        assertEquals(String.format("%.3f", 0.5), qoe.getJSONObject(1).get("InterferenceQoE"));
    }

    @Test
    public void theInterferenceQoeIsWrittenWithADecimalPointWhateverTheLocale() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("HomeNetwork", "02:00:00:00:00:01", "[WPA2-PSK-CCMP]", -50, 2412)));
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            org.json.JSONArray qoe = MctConnectionHelper.buildInterferenceJson(RuntimeEnvironment.getApplication(),
                    new ArrayList<String>(Collections.singletonList("HomeNetwork")));

            assertEquals("1.000", qoe.getJSONObject(0).get("InterferenceQoE"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    private static void wifiBroadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        Screens.idle(100);
    }

    @Test
    public void aPhoneNumberIsReturnedAndAShortOneRefused() {
        MctMdnEntryActivity screen = Robolectric.buildActivity(MctMdnEntryActivity.class).setup().get();
        EditText number = (EditText) screen.findViewById(R.id.mdn_input);

        number.setText("555");
        screen.findViewById(R.id.continue_button).performClick();
        assertEquals(screen.getString(R.string.invalid_mdn_message), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        number.setText("(555) 555-0100");
        number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("5555550100", shadowOf(screen).getResultIntent().getStringExtra("manual_mdn"));
    }
}
