package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The start: the real application and the launcher activity of the manifest, then each screen it
 * opens, printing what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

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
        Activity screen = Robolectric.buildActivity(type, main).setup().get();
        for (int step = 0; screen != null && step < 6; step++) {
            Screens.idle(2000);
            System.out.println("screen: " + screen.getClass().getSimpleName()
                    + (screen.isFinishing() ? " (closed)" : ""));
            for (String text : Screens.visibleTexts(screen)) {
                System.out.println("  " + text);
            }
            screen = Screens.next(screen);
        }
    }
}
