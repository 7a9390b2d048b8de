package com.bridato.syncdrive.android.model.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.nab.util.UpdateCheckUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.Screens;
import com.bridato.syncdrive.android.ui.application.Graph;
import com.bridato.syncdrive.android.ui.gui.activities.ApplicationUpgradeActivity;
import com.bridato.syncdrive.appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;

/** The configuration of an OpCo comes from the config server; an upgrade sends to the store page. */
@RunWith(RobolectricTestRunner.class)
public class ApiConfigUpdaterTest {

    private static final String BASE = "http://127.0.0.1:" + AppServer.PORT;

    private AppServer server;

    @Before
    public void startServer() throws Exception {
        // a phone with free space
        ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
        server = new AppServer().start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String snc(int version) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><snc version=\"" + version + "\"><carriers>" + BASE
                + "/config/carriers.xml</carriers><handsetConfig>" + BASE + "/config/client.xml</handsetConfig></snc>";
    }

    @Test
    public void anOpCoConfigurationIsDownloadedOnceAndApplied() throws Exception {
        server.put("/config/local/opco1", "text/xml", snc(2));
        RuntimeEnvironment.getApplication().getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit()
                .putString("location.uri", BASE + "/config/local").commit();
        ApiConfigManager manager = new Graph().apiConfigManager();
        manager.setSncAddress("opco1");
        ApiConfigUpdater updater = manager.getApiConfigUpdater();
        final List<ConfigChangedType> changes = new ArrayList<ConfigChangedType>();
        updater.addListener(new SncConfigurationChangeListener() {
            @Override
            public void onConfigChanged(ConfigChangedType type) {
                changes.add(type);
            }
        });

        updater.refreshConfig(manager);

        List<String> asked = server.getRequests();
        assertTrue(asked.toString(), asked.contains("GET /config/default"));
        assertTrue(asked.toString(), asked.contains("GET /config/carriers.xml"));
        assertTrue(asked.toString(), asked.contains("GET /config/local/opco1?version=0"));
        assertTrue(asked.toString(), asked.contains("GET /config/client.xml"));
        assertTrue(changes.toString(), changes.contains(ConfigChangedType.CARRIER_AND_CLIENT));
        assertEquals("2", updater.getSncConfiguration().getSncConfig().getVersion());
        assertTrue(updater.getSncConfiguration().isActive());

        // the same version again: the client configuration is not fetched again, the cached one
        // is applied
        int before = server.getRequests().size();
        updater.refreshConfig(manager);
        List<String> again = server.getRequests().subList(before, server.getRequests().size());
        assertTrue(again.toString(), again.contains("GET /config/local/opco1?version=0"));
        assertFalse(again.toString(), again.contains("GET /config/client.xml"));
    }

    @Test
    public void withoutAnOpCoNothingIsAsked() {
        ApiConfigManager manager = new Graph().apiConfigManager();
        manager.setSncAddress("default");
        try {
            manager.getApiConfigUpdater().refreshConfig(manager);
            fail();
        } catch (ModelException e) {
            assertEquals("err_illegalargument", e.getCode());
        }
        assertTrue(server.getRequests().isEmpty());
    }

    @Test
    public void aMandatoryUpgradeOpensTheStorePage() {
        assertTrue(UpdateCheckUtils.isAppUpgrade("1.2.0-SNAPSHOT", "1.3.0"));
        assertFalse(UpdateCheckUtils.isAppUpgrade("1.3.0", "1.3.0"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplicationUpgradeActivity.class)
                .putExtra(UpdateCheckUtils.MANDATORY_UPDATE, true)
                .putExtra(UpdateCheckUtils.APP_UPDATE_URL, BASE + "/upgrade/");
        Activity screen = Robolectric.buildActivity(ApplicationUpgradeActivity.class, intent).setup().get();
        assertTrue(Screens.visibleTexts(screen).contains(screen.getString(R.string.an)));
        assertTrue(Screens.click(screen, "Update"));
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(BASE + "/upgrade/", store.getDataString());
        assertTrue(screen.isFinishing());
    }
}
