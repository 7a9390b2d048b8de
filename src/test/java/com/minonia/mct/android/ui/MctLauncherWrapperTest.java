package com.minonia.mct.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.minonia.mct.android.ui.launcher.LauncherIntentService;
import com.minonia.mct.sdk.MctTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The headless launcher starts its launcher service for a peer-to-peer transfer in both
 * directions, and learns the server port from the status it broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MctLauncherWrapperTest {

    @Test
    public void startLaunchesThePeerTransferAndTakesThePortFromStatus() {
        Application app = RuntimeEnvironment.getApplication();
        MctTestSupport.initializedMct(app, MctTestSupport.log());
        MctLauncherWrapper launcher = MctLauncherWrapper.initialize(app);
        launcher.start();

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(LauncherIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals("p2p", started.getStringExtra("TRANSFER_TYPE"));
        assertEquals("both", started.getStringExtra("TRANSFER_MODE"));
        assertEquals("a,,0,,," + launcher.getPairingCode(), started.getStringExtra("PAIR_STRING"));

        launcher.onStatusUpdate(26, "", "now", "MCT_EVENT_LISTENING_PORT=8123\n");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8123, launcher.getServerPort());
        launcher.stop();
    }
}
