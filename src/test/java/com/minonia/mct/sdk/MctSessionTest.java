package com.minonia.mct.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.minonia.mct.sdk.content.transfer.utilities.TransferHandler;
import com.minonia.mct.sdk.content.transfer.utilities.TransferService;
import com.minonia.mct.sdk.content.transfer.utilities.TransferServiceRemoteInterface;
import com.minonia.mct.sdk.interfaces.ContentProgress;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.PeerToPeerRemoteStorageManager;
import com.minonia.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashMap;

/**
 * The transfer session as the launcher opens it: initialize, bind the transfer service, drive
 * the transfer through the service's binder; initialize refuses a missing storage map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MctSessionTest {

    @Test
    public void boundServiceDrivesTheTransferState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Mct mct = MctTestSupport.initializedMct(app, MctTestSupport.log());
        IBinder binder = Robolectric.setupService(TransferService.class).onBind(new Intent(app, TransferService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TransferService.class), binder);

        final TransferServiceRemoteInterface[] bound = new TransferServiceRemoteInterface[1];
        mct.bindService(app, (connection, remote) -> bound[0] = remote);
        shadowOf(Looper.getMainLooper()).idle();
        TransferServiceRemoteInterface service = bound[0];
        assertNotNull(service);
        assertEquals(service, TransferServiceRemoteInterface.Stub.asInterface(binder));

        service.setPairingSessionId("session-42");
        service.setTransport("wifi");
        service.beginTransfer(app.getCacheDir().getPath(), "com.minonia.p2p.TRANSFER_PROGRESS", "com.minonia.p2p.CANCEL_RESTORE",
                5120, true, false);
        assertTrue(TransferHandler.isTransferRunning);
        assertTrue(TransferHandler.restoreInProgress);
        assertTrue(service.isActive());
        assertEquals("19.1.0.9", service.getSdkVersion());

        service.stop();
        assertFalse(TransferHandler.isTransferRunning);
        assertTrue(TransferHandler.stopRequested);
        assertEquals(1, TransferHandler.stopReason);

        service.reset();
        assertFalse(TransferHandler.stopRequested);
        assertEquals(0, mct.getInventoryProgress());
    }

    @Test
    public void aReleasedSessionServesNoInventoryUntilItsNextScanEnds() {
        Application app = RuntimeEnvironment.getApplication();
        Log log = MctTestSupport.log();
        Mct mct = Mct.getInstance();
        mct.initialize(app, log, Collections.<String, RemoteStorageManager>singletonMap("p2p",
                new PeerToPeerRemoteStorageManager(log)), null, "p2p", null, false, false, false, false, false,
                Collections.<String>emptyList());
        mct.startTransfer("p2p", false, 0, Collections.singletonList("calllogs.sync"));
        mct.getItemCollection("p2p", new ContentProgress() {
        });
        assertEquals(100, mct.getInventoryProgress());

        // the launcher's stop releases the session: the next phone gets no half-scanned inventory
        mct.stop();
        assertEquals(0, mct.getInventoryProgress());
    }

    @Test
    public void initializeRefusesAnEmptyStorageMap() {
        try {
            Mct.getInstance().initialize(RuntimeEnvironment.getApplication(), MctTestSupport.log(),
                    new HashMap<String, RemoteStorageManager>(), null, "cloud", null, false, false, false, false, false,
                    Collections.<String>emptyList());
            fail("no storage, no session");
        } catch (IllegalArgumentException expected) {
            assertEquals("remoteStorageManagers is null or empty", expected.getMessage());
        }
    }
}
