package com.bridato.syncdrive.android.model.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.ui.Screens;
import com.bridato.syncdrive.android.ui.application.Graph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** System broadcasts reach the app's device-state listeners. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStateTest {

    @Test
    public void aNetworkChangeReachesTheConnectivityListeners() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityState state = new Graph().connectivityState();
        final List<String> heard = new ArrayList<String>();
        state.addListener(new ConnectivityState.Listener() {
            @Override
            public void onConnected(int networkType) {
                heard.add("type " + networkType);
            }

            @Override
            public void onDisconnected() {
                heard.add("disconnected");
            }

            @Override
            public boolean isListening() {
                return true;
            }
        });
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screens.idle(100);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screens.idle(100);
        assertEquals("type " + ConnectivityManager.TYPE_WIFI, heard.get(heard.size() - 1));
        assertEquals(true, heard.contains("disconnected"));
    }

    @Test
    public void aClockChangeTakesNewTimeStamps() {
        Context app = RuntimeEnvironment.getApplication();
        Graph graph = new Graph();
        graph.preferences().getPreferences().edit().putLong("time_change_wall_time", 1L).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        Screens.idle(100);
        assertNotEquals(1L, graph.preferences().getPreferences().getLong("time_change_wall_time", 1L));
    }
}
