package com.minonia.mct.android.ui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.ui.Screens;
import com.minonia.mct.android.ui.MctLauncherWrapper;
import com.minonia.mct.sdk.MCTBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Another app launches the transfer as the source: the launcher clears the restore prefs
 * (their listener sees the null key of clear()), its helper starts the p2p server and the
 * listening port reaches the launcher wrapper under the name the wrapper reads.
 */
@RunWith(RobolectricTestRunner.class)
public class SourceLaunchTest {

    @Before
    @After
    public void stopTheLauncher() throws Exception {
        if (LauncherIntentService.getTransferServiceRemoteInterface() != null) {
            LauncherIntentService.getTransferServiceRemoteInterface().stopServer();
        }
        Screens.stopTheLauncher();
    }

    @Test
    public void aSourceLaunchListensOnTheAnnouncedPort() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        Screens.bindTransferServiceOnBind();
        ReflectionHelpers.setField(MctLauncherWrapper.getInstance(), "serverPort", 0);
        StatusUpdateReceiver status = new StatusUpdateReceiver();
        status.setObserver(MctLauncherWrapper.initialize(app));
        MCTBroadcastManager.getInstance(app);
        MCTBroadcastManager.registerReceiver(status, new IntentFilter(MctUpdateBroadcast.ACTION));

        Intent launch = new Intent(app, LauncherIntentService.class).putExtra("UI_MODE", "show")
                .putExtra("TRANSFER_TYPE", "p2p").putExtra("TRANSFER_MODE", "source")
                .putExtra("CATEGORY_SELECTION_MODE", "hide").putExtra("CATEGORY_SELECTION", "all.sync:all");
        Robolectric.buildService(LauncherIntentService.class, launch).create().startCommand(0, 1);
        for (int wait = 0; wait < 50 && MctLauncherWrapper.getInstance().getServerPort() == 0; wait++) {
            Thread.sleep(100);
            Screens.idle(100);
        }
        MCTBroadcastManager.unregisterReceiver(status);

        int port = MctLauncherWrapper.getInstance().getServerPort();
        assertTrue(port > 0);
        assertEquals(LauncherIntentService.getTransferServiceRemoteInterface().getServerPort(), port);
        new Socket("127.0.0.1", port).close();
    }

    @Test
    public void aLaunchWithoutItsTransferTypeIsRefusedAsInvalid() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> refused = new ArrayList<String>();
        MCTBroadcastManager.getInstance(app);
        MCTBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("MCT_EVENT_ID", 0) == 18) {
                    refused.add(intent.getStringExtra("MCT_EVENT_ID_DSC"));
                }
            }
        }, new IntentFilter(MctUpdateBroadcast.ACTION));

        Intent launch = new Intent(app, LauncherIntentService.class).putExtra("UI_MODE", "hide");
        Robolectric.buildService(LauncherIntentService.class, launch).create().startCommand(0, 1);
        Screens.idle(100);
        assertEquals(Arrays.asList("Invalid Parameters "), refused);
    }
}
