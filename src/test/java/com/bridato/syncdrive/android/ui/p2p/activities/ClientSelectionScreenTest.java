package com.bridato.syncdrive.android.ui.p2p.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.Screens;
import com.minonia.mct.android.ui.launcher.LauncherIntentService;
import com.minonia.mct.sdk.MctTestSupport;
import com.minonia.mct.sdk.content.transfer.utilities.TransferService;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * F11, the receiving phone's selection screen, built from the real application.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientSelectionScreenTest {

    @After
    public void unbind() {
        LauncherIntentService.setTransferServiceRemoteInterface(null);
        LauncherIntentService.setMobileContentTransfer(null);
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
}
