package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.bridato.syncdrive.android.ui.p2p.MobileContentTransferIntro;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTUserConsentActivity;
import com.minonia.mct.android.ui.launcher.LauncherIntentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The start: the real application and the launcher activity of the manifest, then each screen it
 * opens, printing what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The launcher keeps what it started in static fields: later tests start without it. */
    @After
    public void stopTheLauncher() {
        for (String field : new String[] {"helper", "startThread", "mobileContentTransfer",
                "transferServiceRemote", "serviceConnection"}) {
            ReflectionHelpers.setStaticField(LauncherIntentService.class, field, null);
        }
        ReflectionHelpers.setStaticField(LauncherIntentService.class, "running", false);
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
            Screens.idle(2000);
            // the services it started run, and the screen moves on once they are up
            for (int wait = 0; wait < 20 && Shadows.shadowOf(screen).peekNextStartedActivity() == null; wait++) {
                Screens.runServices();
                Thread.sleep(100);
                Screens.idle(500);
            }
            System.out.println("screen: " + screen.getClass().getSimpleName()
                    + (screen.isFinishing() ? " (closed)" : ""));
            for (String text : Screens.visibleTexts(screen)) {
                System.out.println("  " + text);
            }
            if (screen instanceof MCTUserConsentActivity) {
                Screens.click(screen, "Allow button"); // as a user agreeing would
                Screens.idle(2000);
            }
            last = screen;
            screen = Screens.next(screen);
        }
        assertTrue("the landing screen is not reached", last instanceof MobileContentTransferIntro);
    }
}
