package com.bridato.syncdrive.android.ui.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.Screens;
import com.bridato.syncdrive.android.ui.application.Graph;
import com.bridato.syncdrive.android.ui.gui.activities.ApplicationUpgradeActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTGenericSplashStartupActivity;
import com.bridato.syncdrive.appserver.AppServer;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Legal pages from the landing page; the start's configuration refresh and the upgrade screen. */
@RunWith(RobolectricTestRunner.class)
public class LegalPagesAndUpgradeTest {

    private static final String BASE = "http://127.0.0.1:" + AppServer.PORT;

    private final AppServer server = new AppServer();

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() {
        Screens.unbindTransferService();
        Screens.stopTheLauncher();
        server.stop();
    }

    @Test
    public void theLandingLinksShowThePagesOfTheServerOrTheirCopyInTheApp() throws Exception {
        Screens.bindTransferService();
        Activity landing = Robolectric.buildActivity(MobileContentTransferIntro.class).setup().get();
        String[][] links = {{"Legal notice", "Legal notice", "legal_notice.htm"},
                {"Terms of service", "Terms of service", "terms.html"},
                {"Privacy policy", "Privacy policy", "privacy.html"}};
        for (String[] link : links) {
            assertTrue(link[0], Screens.tapLink(landing, link[0]));
            Activity page = Screens.next(landing);
            assertTrue(Screens.visibleTexts(page).contains(link[1]));
            WebView web = (WebView) page.findViewById(R.id.web_view);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(read(new URL(url).openStream()), read(new URL(url).openStream()).contains(link[1]));

            // the page does not load: the copy in the app's assets is shown
            shadowOf(web).getWebViewClient().onReceivedError(web, -6, "refused", url);
            assertEquals("file:///android_asset/" + link[2], shadowOf(web).getLastLoadedUrl());
            assertTrue(read(page.getAssets().open(link[2])).contains(link[1]));
        }
    }

    @Test
    public void aConfigurationThatDisablesThisClientOpensTheUpgradeScreenAtTheStart() throws Exception {
        ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
        server.put("/config/local/opco1", "text/xml", "<snc version=\"2\"><carriers>" + BASE
                + "/config/carriers.xml</carriers><handsetConfig>" + BASE + "/config/client.xml</handsetConfig></snc>");
        server.put("/config/client.xml", "text/xml", "<config><enabled>false</enabled><upgradeUrl>" + BASE
                + "/upgrade/</upgradeUrl></config>");
        // a phone that knows its operator's configuration
        RuntimeEnvironment.getApplication().getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).edit()
                .putString("location.uri", BASE + "/config/local").commit();
        new Graph().apiConfigManager().setSncAddress("opco1");
        Screens.grantManifestPermissions();
        Screens.bindTransferServiceOnBind();

        Activity screen = Robolectric.buildActivity(MCTGenericSplashStartupActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        for (int step = 0; step < 2; step++) {
            Screens.waitForServices(screen);
            screen = Screens.next(screen);
            assertNotNull(screen);
        }

        assertTrue(screen.getClass().getName(), screen instanceof ApplicationUpgradeActivity);
        assertTrue(Screens.visibleTexts(screen).contains(screen.getString(R.string.an)));
        assertTrue(Screens.click(screen, "Update"));
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(BASE + "/upgrade/", store.getDataString());
    }

    private static String read(InputStream in) throws Exception {
        try {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
