package com.bridato.syncdrive.android.ui.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.Screens;
import com.bridato.syncdrive.android.ui.application.Graph;
import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.gui.activities.SetDefaultMessagingAppQuestionActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTFileSharingActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ResumeRestoreActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ServerTransferStoppedActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.StartOTGTransferActivity;
import com.bridato.syncdrive.android.ui.p2p.adapters.ApplicationRecomendationAdapter;
import com.minonia.mct.sdk.MCTBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Sending stopped, resume restore, app recommendations, USB OTG start, sharing
 * files (refused share), default SMS question.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferScreensTest {

    @Before
    public void bindTransferService() {
        Screens.bindTransferService();
    }

    @After
    public void unbindTransferService() {
        Screens.unbindTransferService();
    }

    private final List<String> broadcasts = new ArrayList<String>();

    @After
    public void forgetShare() {
        SyncDriveApplication.fileShareContent = null;
    }

    private void listen(String action) {
        MCTBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        MCTBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(action));
    }

    private static void press(Dialog dialog, int which) {
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
    }

    @Test
    public void aStoppedSendTellsTheTransferAndAsksToClose() {
        listen("com.bridato.syncdrive.android.ui.SERVER_CANCELLED_TRANSFER");

        Robolectric.buildActivity(ServerTransferStoppedActivity.class).setup();
        Screens.idle(100);

        assertEquals("[com.bridato.syncdrive.android.ui.SERVER_CANCELLED_TRANSFER]", broadcasts.toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void theResumeQuestionClosesOnItsAnswer() {
        ResumeRestoreActivity screen = Robolectric.buildActivity(ResumeRestoreActivity.class).setup().get();

        assertTrue(Screens.visibleTexts(screen).contains(screen.getString(R.string.resume_restore_title)));
        assertTrue(Screens.click(screen, screen.getString(R.string.resume_restore_resume)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void recommendationsListOnlyAppsThatAreNotInstalled() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ApplicationRecomendationAdapter all = new ApplicationRecomendationAdapter(app,
                new Graph().log(), new Graph().apiConfigManager());
        assertEquals(2, all.getCount());

        android.content.pm.PackageInfo photos = new android.content.pm.PackageInfo();
        photos.packageName = "com.example.photos";
        shadowOf(app.getPackageManager()).installPackage(photos);
        ApplicationRecomendationAdapter left = new ApplicationRecomendationAdapter(app,
                new Graph().log(), new Graph().apiConfigManager());

        assertEquals(1, left.getCount());
        assertEquals("com.example.notes", left.packageNames.get(0));
        assertEquals("Example Notes", left.appLabels.get(0));
    }

    @Test
    public void theOtgStartScreenStartsTheTransferAndCloses() {
        listen("com.bridato.syncdrive.android.ui.otg.SERVER_START_TRANSFER");

        StartOTGTransferActivity screen = Robolectric.buildActivity(StartOTGTransferActivity.class).setup().get();
        Screens.idle(100);

        assertEquals("[com.bridato.syncdrive.android.ui.otg.SERVER_START_TRANSFER]", broadcasts.toString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aShareWithoutAFileIsRefused() {
        // A share whose stream is a readable file is kept through /proc/self/fd, which the test
        // JVM does not offer; the refusal path runs the same screen up to that point.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionConstant.REQUIRED_PERMISSIONS);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");

        MCTFileSharingActivity screen = Robolectric.buildActivity(MCTFileSharingActivity.class, share).setup().get();

        assertNull(SyncDriveApplication.fileShareContent);
        assertEquals("unable to share unsupported intent", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void decliningTheSmsRoleWarnsAndAnswersCancelled() {
        SetDefaultMessagingAppQuestionActivity screen =
                Robolectric.buildActivity(SetDefaultMessagingAppQuestionActivity.class).setup().get();
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());

        press(question, DialogInterface.BUTTON_NEGATIVE);
        // the dialog hands the click to its listener through the main looper
        Screens.idle(100);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertFalse(ShadowDialog.getLatestDialog() == question);
    }
}
