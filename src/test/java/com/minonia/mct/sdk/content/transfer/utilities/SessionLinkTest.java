package com.minonia.mct.sdk.content.transfer.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.bridato.syncdrive.android.ui.p2p.activities.ServerTransferStoppedActivity;
import com.minonia.p2p.containers.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The link probe fails when the peer is gone; a transfer the peer cancels opens the
 * sending phone's stopped screen. (The session key of both phones comes from their screens:
 * SendingPhoneTest.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionLinkTest {

    private Application app;
    private TransferServiceRemoteInterface sender;
    private TransferServiceRemoteInterface receiver;
    private int port;

    @Before
    public void twoPhones() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sender = service();
        sender.startServer(0, false);
        port = sender.getServerPort();
        receiver = service();
        receiver.registerPeer("p2p", "127.0.0.1", port, true);
    }

    @After
    public void stopServer() throws Exception {
        sender.stopServer();
    }

    @Test
    public void theProbeFailsWhenThePeerIsGone() throws Exception {
        sender.stopServer();
        try {
            receiver.fetchProbeFile(256, new File(app.getCacheDir(), "probe").getPath());
            fail("a probe to a stopped server succeeded");
        } catch (RemoteException expected) {
            // the launcher counts the probe as failed
        }
    }

    @Test
    public void aCancelByThePeerOpensTheStoppedScreen() throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/setglobalstatus").openConnection();
        post.setRequestMethod("POST");
        post.setRequestProperty("status", Status.asJson(new Status(Status.CANCELLED, null, "", 0)).toString());
        assertEquals(202, post.getResponseCode());

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ServerTransferStoppedActivity.class.getName(), app.getPackageManager()
                .resolveActivity(opened, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
    }

    private TransferServiceRemoteInterface service() {
        TransferService service = Robolectric.setupService(TransferService.class);
        return TransferServiceRemoteInterface.Stub.asInterface(service.onBind(new Intent(app, TransferService.class)));
    }
}
