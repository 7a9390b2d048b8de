package com.minonia.mct.android.ui.launcher.dc;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.bridato.syncdrive.appserver.AppServer;
import com.minonia.mct.android.ui.launcher.DCEventsLListener;
import com.minonia.mct.sdk.MctTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The details recorded from the transfer's events leave with the launcher's upload event, one
 * table row a post, for the data-collection server (no Countly key configured).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataCollectionUtilsTest {

    @Test
    public void aTransfersReportReachesTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MctTestSupport.initializedMct(app, MctTestSupport.log());
        AppServer server = new AppServer().start();
        try {
            // the launcher's listener (hidden mode), handed the broadcasts of a transfer
            DCEventsLListener listener = new DCEventsLListener();
            listener.setLogger(MctTestSupport.log());
            listener.onReceive(app, new Intent("com.minonia.mct.android.ui.launcher.StatusUpdateReceiver")
                    .putExtra("MCT_EVENT_ID", 3));
            listener.onReceive(app, new Intent("com.minonia.mct.android.ui.launcher_dc_event")
                    .putExtra("LAUNCHER_DC_EVENT_ID", 1));

            List<JSONObject> devices = new ArrayList<JSONObject>();
            for (int i = 0; i < 100 && devices.size() < 2; i++) {
                Thread.sleep(50);
                devices.clear();
                for (String body : server.getPosted("/dc/prod")) {
                    JSONObject json = new JSONObject(body);
                    if ("MCTDevice".equals(json.getString("event"))) {
                        devices.add(json.getJSONObject("values"));
                    }
                }
            }
            // the sender's row (empty here) and this phone's
            assertEquals(2, devices.size());
            JSONObject phone = "0".equals(devices.get(0).getString("model")) ? devices.get(1) : devices.get(0);
            assertEquals(Build.MODEL, phone.getString("model"));
            assertEquals("android", phone.getString("os"));
        } finally {
            server.stop();
        }
    }
}
