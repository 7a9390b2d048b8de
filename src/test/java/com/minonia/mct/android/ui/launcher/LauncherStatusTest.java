package com.minonia.mct.android.ui.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.minonia.mct.sdk.MCTBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Status events reach the UI's observer through the SDK broadcast manager; another
 * app's version query is answered on "<its package>.getVersion"; other actions are ignored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LauncherStatusTest {

    private final List<Intent> received = new ArrayList<Intent>();

    @Test
    public void statusEventReachesTheObserver() {
        Application app = RuntimeEnvironment.getApplication();
        MCTBroadcastManager.getInstance(app);
        final List<String> updates = new ArrayList<String>();
        StatusUpdateReceiver receiver = new StatusUpdateReceiver();
        receiver.setObserver(new StatusObserver() {
            public String getObserverName() {
                return "ui";
            }

            public void onStatusUpdate(int eventId, String description, String statusText, String details) {
                updates.add(eventId + ":" + description);
            }
        });
        MCTBroadcastManager.registerReceiver(receiver, new IntentFilter(MctUpdateBroadcast.ACTION));

        MctUpdateBroadcast.sendEventWithDetail(app, 7, "Source reachable");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, updates.size());
        assertEquals("7:Source reachable", updates.get(0));
        MCTBroadcastManager.unregisterReceiver(receiver);
    }

    @Test
    public void versionQueryIsAnsweredToTheAskingApp() {
        Application app = RuntimeEnvironment.getApplication();
        MCTBroadcastManager.getInstance(app);
        MCTBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.example.other.getVersion"));

        MessageListener listener = new MessageListener();
        listener.onReceive(app, new Intent("com.minonia.mct.somethingElse"));
        listener.onReceive(app, new Intent("com.minonia.mct.getVersion").putExtra("launchSource", "com.example.other")
                .putExtra("launchVersion", "2.0"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        Intent reply = received.get(0);
        assertEquals("19.1.0.9", reply.getStringExtra("launchVersion"));
        assertEquals(app.getPackageName(), reply.getStringExtra("launchSource"));
        assertEquals("1.0,1.1", reply.getStringExtra("mctClientApiVersion"));
        assertTrue(reply.getBooleanExtra("wifiConnectionRequired", false));
    }
}
