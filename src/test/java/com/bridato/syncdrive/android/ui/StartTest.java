package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTUserConsentActivity;
import com.bridato.syncdrive.appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The start: the real application and the launcher activity of the manifest, then each screen it
 * opens, printing what the screen shows; the app's configuration server (stubs/app-server) is up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final AppServer appServer = new AppServer();

    /** The splash refreshes the configuration from the app's configuration server. */
    @Before
    public void startTheAppServer() throws Exception {
        appServer.start();
    }

    @After
    public void stopTheLauncher() {
        Screens.stopTheLauncher();
        appServer.stop();
    }

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        String launcher = launchers.isEmpty() ? null : launchers.get(0).activityInfo.name;
        assertNotNull("no launcher activity in the manifest", launcher);
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());

        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher);
        Screens.grantManifestPermissions();
        Screens.bindTransferServiceOnBind();
        Activity last = null;
        Activity screen = Robolectric.buildActivity(type, main).setup().get();
        for (int step = 0; screen != null && step < 6; step++) {
            // the services it started run, and the screen moves on once they are up
            Screens.waitForServices(screen);
            System.out.println("screen: " + screen.getClass().getSimpleName()
                    + (screen.isFinishing() ? " (closed)" : ""));
            for (String text : Screens.visibleTexts(screen)) {
                System.out.println("  " + text);
            }
            if (screen instanceof MCTUserConsentActivity) {
                Screens.click(screen, "Allow"); // as a user agreeing would
                Screens.idle(2000);
            }
            last = screen;
            screen = Screens.next(screen);
        }
        assertTrue("the landing screen is not reached", last instanceof MobileContentTransferIntro);
    }
}
