package com.minonia.mct.sdk.trial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The trial runs out the given number of days after the build (the classes.dex time in the
 * APK); no trial period never expires, and an APK without classes.dex does not expire either.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrialPeriodTest {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void installApkBuiltDaysAgo(int days, boolean withDex) throws Exception {
        File apk = new File(app.getCacheDir(), "app-" + days + ".apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        ZipEntry entry = new ZipEntry(withDex ? "classes.dex" : "resources.arsc");
        entry.setTime(System.currentTimeMillis() - days * DAY);
        zip.putNextEntry(entry);
        zip.write(new byte[]{1, 2, 3});
        zip.closeEntry();
        zip.close();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir =
                apk.getAbsolutePath();
    }

    @Test
    public void expiresOnceTheTrialDaysHavePassedSinceTheBuild() throws Exception {
        installApkBuiltDaysAgo(40, true);
        TrialPeriod trial = new TrialPeriod(app, true);
        assertTrue(trial.isExpired(30));
        assertFalse(trial.isExpired(60));
        assertFalse(trial.isExpired(0));
    }

    @Test
    public void unreadableBuildDateDoesNotExpire() throws Exception {
        installApkBuiltDaysAgo(400, false);
        assertFalse(new TrialPeriod(app, false).isExpired(1));
    }
}
