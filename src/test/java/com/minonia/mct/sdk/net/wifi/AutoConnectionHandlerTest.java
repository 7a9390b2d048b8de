package com.minonia.mct.sdk.net.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.MctTestSupport;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A whitelisted router gets its key from the routers list and is joined; resetting the
 * session forgets the whitelisted networks and keeps the user's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AutoConnectionHandlerTest {

    private final RoutersList routers = new RoutersList(new CharSequence[]{"MCT-Store"}, new CharSequence[]{"s3cret-key"},
            new CharSequence[]{"Store router"});

    private static WifiConfiguration network(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        return config;
    }

    @Test
    public void whitelistedRouterIsJoinedWithItsKeyAndForgottenOnReset() {
        Application app = RuntimeEnvironment.getApplication();
        Log log = MctTestSupport.log();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        AccessPoint store = new AccessPoint(app, log, PreferenceManager.getDefaultSharedPreferences(app), false, network("MCT-Store"));
        store.setRouterEntry(routers.getRouterEntry(store.getSsid()));
        assertTrue(store.isWhiteListed());

        AutoConnectionHandler handler = new AutoConnectionHandler(app, log, routers, wifi,
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        WifiConfiguration config = handler.setAutoConnectionConfig(store);
        assertEquals("\"MCT-Store\"", config.SSID);
        assertEquals("\"s3cret-key\"", config.preSharedKey);
        assertTrue(handler.connectToAccessPoint(store));

        int own = wifi.addNetwork(network("HomeNet"));
        wifi.addNetwork(network("MCT-Store"));
        Map<String, RemoteStorageManager> storage = new HashMap<String, RemoteStorageManager>();
        storage.put("cloud", MctTestSupport.cloud(log, "http://127.0.0.1:9/", app.getCacheDir()));
        Mct mct = Mct.getInstance();
        mct.initialize(app, log, storage, null, "cloud", routers, false, false, false, false, false,
                Collections.<String>emptyList());
        mct.forgetWhitelistedNetworks();

        boolean homeKept = false;
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            assertFalse(c.SSID, c.SSID.contains("MCT-Store"));
            homeKept |= c.networkId == own;
        }
        assertTrue(homeKept);
    }
}
