package com.bridato.syncdrive.android.ui.p2p;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.Screens;
import com.bridato.syncdrive.android.ui.p2p.activities.AutomaticWifiDirect;
import com.bridato.syncdrive.android.ui.p2p.activities.ContentOTGTransferServerTransferActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.StartOTGTransferActivity;
import com.minonia.mct.sdk.Mct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

/**
 * The sending phone on a USB cable. The phone that reads it over MTP signals by deleting the
 * status files of the responder folder; the app opens the OTG sending screens on those signals.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OtgSourceTransferTest.MediaScanner.class)
public class OtgSourceTransferTest {

    /** The phone's media scanner: it reports each file it is asked to scan as scanned. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                callback.onScanCompleted(path, Uri.fromFile(new File(path)));
            }
        }
    }

    /**
     * Status-file threads that earlier tests' apps left running share the one Mct and answer the
     * signals for their own, older app: they end once they see it stopped (within a 5 s poll).
     */
    @Before
    public void endTheStatusFileThreadsOfEarlierTests() throws InterruptedException {
        Mct.getInstance().stopThreads();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(Mct.class.getName() + "$")) {
                    thread.getKey().join(6000);
                    break;
                }
            }
        }
    }

    @After
    public void stopTheApp() {
        Mct.getInstance().stopThreads();
        Screens.stopTheLauncher();
    }

    @Test
    public void theOtherPhoneLinksAndStartsTheTransfer() throws Exception {
        // a phone has an Android id; the screens put it in the data collection
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertTrue(Screens.startApp() instanceof MobileContentTransferIntro);

        Activity sending = signal("device-linked-action");
        assertTrue(String.valueOf(sending), sending instanceof ContentOTGTransferServerTransferActivity);
        assertTrue(sending.findViewById(R.id.aU).getAnimation() == null);

        Activity start = signal("start-transfer-action");
        assertTrue(String.valueOf(start), start instanceof StartOTGTransferActivity);
        Screens.idle(100);
        assertTrue(start.isFinishing());
        // the sending screen got the start and shows the transfer moving
        assertNotNull(sending.findViewById(R.id.aU).getAnimation());
    }

    @Test
    public void theSendingScreenWarnsWhenTheWifiDirectLinkDropsWhileItShows() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Screens.bindTransferService();
        ActivityController<ContentOTGTransferServerTransferActivity> sending =
                Robolectric.buildActivity(ContentOTGTransferServerTransferActivity.class).setup();
        // the phone leaves the screen and comes back to it; Wi-Fi Direct has failed, then the network drops
        sending.pause().stop().restart().start().resume();
        Screens.idle(100);
        ReflectionHelpers.setStaticField(AutomaticWifiDirect.class, "wifiDirectError", true);
        try {
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Screens.idle(100);
        } finally {
            ReflectionHelpers.setStaticField(AutomaticWifiDirect.class, "wifiDirectError", false);
        }

        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotNull("no warning on screen", warning);
        assertTrue(Screens.visibleTexts(warning).contains(app.getString(R.string.cw)));
    }

    @Test
    public void theSendingScreenStopsAndWarnsWhenTheCableTellsOfTheLossOnItsOwnThread() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Screens.bindTransferService();
        final ContentOTGTransferServerTransferActivity sending =
                Robolectric.buildActivity(ContentOTGTransferServerTransferActivity.class).setup().get();
        sending.startAnimation();
        // the USB link reports that the other phone stopped its source mode
        final Throwable[] failed = new Throwable[1];
        Thread usb = new Thread(sending::sourceModeStopped);
        usb.setUncaughtExceptionHandler((thread, e) -> failed[0] = e);
        usb.start();
        usb.join();
        Screens.idle(100);

        assertNull(String.valueOf(failed[0]), failed[0]);
        assertNull(sending.findViewById(R.id.aU).getAnimation());
        assertTrue(Screens.visibleTexts(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.be)));
    }

    /** Deletes the status file as the reading phone does, and opens the screen the app starts. */
    @SuppressWarnings("unchecked")
    private static Activity signal(String action) throws Exception {
        File status = null;
        for (File folder : Environment.getExternalStorageDirectory().listFiles()) {
            for (File file : folder.isDirectory() && folder.getName().startsWith("SncrOtgResponderMTP")
                    ? folder.listFiles() : new File[0]) {
                status = file.getName().startsWith(action) ? file : status;
            }
        }
        assertNotNull("no " + action + " status file", status);
        assertTrue(status.delete());
        Intent started = null;
        for (int i = 0; i < 50 && started == null; i++) {
            Thread.sleep(100);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("nothing opened on " + action, started);
        String type = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(started, 0).activityInfo.name;
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(type), started).setup().get();
    }
}
