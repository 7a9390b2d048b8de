package com.bridato.syncdrive.android.ui.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.Screens;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTQRCodeScanning;
import com.bridato.syncdrive.android.ui.p2p.activities.ResumeRestoreActivity;
import com.bridato.syncdrive.android.ui.p2p.vouchers.MctVoucherActivityEnd;
import com.bridato.syncdrive.android.ui.p2p.vouchers.MctVoucherEntryActivity;
import com.bridato.syncdrive.android.ui.p2p.vouchers.VoucherHandler;
import com.bridato.syncdrive.appserver.VoucherServer;
import com.minonia.mct.android.ui.launcher.LauncherIntentService;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.content.transfer.utilities.TransferHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Landing page (voucher gate in front of receiving) and vouchers. */
@RunWith(RobolectricTestRunner.class)
public class LandingAndVoucherTest {

    private VoucherServer server;

    @Before
    public void setUp() throws Exception {
        // use counts are kept in a static map; each test starts with no voucher used
        ReflectionHelpers.setStaticField(VoucherHandler.class, "voucherCounts", new HashMap<String, Integer>());
        server = new VoucherServer().add("GOOD-2026").start();
        Screens.joinWifi();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionConstant.REQUIRED_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionConstant.RECEIVE_PERMISSIONS);
        Screens.bindTransferService();
    }

    @After
    public void tearDown() {
        Screens.unbindTransferService();
        server.stop();
        Screens.stopTheLauncher();
    }

    @Test
    public void receivingGivesTheTransferServiceTheSessionTheLandingAnnounces() throws Exception {
        Screens.startApp();
        final List<String> sessions = new CopyOnWriteArrayList<String>();
        MCTBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("LAUNCHER_DC_EVENT_ID", 0) == 24) {
                    sessions.add(intent.getStringExtra("APP_SESSION_ID"));
                }
            }
        }, new IntentFilter("com.minonia.mct.android.ui.launcher_dc_event"));

        receive();
        Screens.idle(100);

        // the data collection's session id, and the one the launcher's service hands its restores
        assertEquals(1, sessions.size());
        assertNotNull(sessions.get(0));
        Object service = ReflectionHelpers.getField(LauncherIntentService.getTransferServiceRemoteInterface(), "this$0");
        assertEquals(sessions.get(0), ReflectionHelpers.getField(service, "sessionId"));
    }

    @Test
    public void receivingFirstAsksForAVoucher() {
        MobileContentTransferIntro landing = Robolectric.buildActivity(MobileContentTransferIntro.class).setup().get();
        assertTrue(landing.findViewById(R.id.start_backup_button).isEnabled());

        // the phone number comes first (MctMdnEntryActivity answers with it)
        Intent next = receive();
        assertNotNull(next);
        assertEquals(MctVoucherEntryActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aValidVoucherOpensPairingAndAnEmptyOneIsRefused() throws Exception {
        MctVoucherEntryActivity entry = Robolectric.buildActivity(MctVoucherEntryActivity.class).setup().get();
        TextView error = (TextView) entry.findViewById(R.id.voucher_error);

        entry.findViewById(R.id.voucher_submit_button).performClick();
        assertEquals(entry.getString(R.string.voucher_empty), error.getText().toString());
        assertTrue(server.getRequests().isEmpty());

        ((EditText) entry.findViewById(R.id.voucher_code)).setText("GOOD-2026");
        entry.findViewById(R.id.voucher_submit_button).performClick();
        Intent next = waitForNext(entry);

        assertEquals(MCTQRCodeScanning.class.getName(), next.getComponent().getClassName());
        assertEquals("/voucher/GOOD-2026?output=json", server.getRequests().get(0));
        assertTrue(new File(entry.getCacheDir(), "vouchers.dat").exists());
    }

    @Test
    public void anUnknownVoucherKeepsTheGateClosed() throws Exception {
        MctVoucherEntryActivity entry = Robolectric.buildActivity(MctVoucherEntryActivity.class).setup().get();

        ((EditText) entry.findViewById(R.id.voucher_code)).setText("NOPE");
        entry.findViewById(R.id.voucher_submit_button).performClick();
        TextView error = (TextView) entry.findViewById(R.id.voucher_error);
        for (int i = 0; i < 50 && error.getText().length() == 0; i++) {
            Thread.sleep(100);
            Screens.idle(100);
        }

        assertEquals(entry.getString(R.string.voucher_invalid), error.getText().toString());
        assertNull(shadowOf(entry).getNextStartedActivity());
        assertFalse(entry.isFinishing());
    }

    @Test
    public void aVoucherUsedUpOpensTheEndScreen() throws Exception {
        for (int use = 0; use < 2; use++) {
            MctVoucherEntryActivity entry = Robolectric.buildActivity(MctVoucherEntryActivity.class).setup().get();
            ((EditText) entry.findViewById(R.id.voucher_code)).setText("GOOD-2026");
            entry.findViewById(R.id.voucher_submit_button).performClick();
            waitForNext(entry);
        }
        MctVoucherEntryActivity third = Robolectric.buildActivity(MctVoucherEntryActivity.class).setup().get();
        ((EditText) third.findViewById(R.id.voucher_code)).setText("GOOD-2026");
        third.findViewById(R.id.voucher_submit_button).performClick();

        assertEquals(MctVoucherActivityEnd.class.getName(), waitForNext(third).getComponent().getClassName());
    }

    @Test
    public void receivingSkipsTheVoucherEntryOnlyWhileTheVoucherHasUsesLeft() throws Exception {
        Intent entry = receive();
        assertEquals(MctVoucherEntryActivity.class.getName(), entry.getComponent().getClassName());
        useVoucher(entry);
        assertEquals(MCTQRCodeScanning.class.getName(), receive().getComponent().getClassName());

        useVoucher(new Intent(RuntimeEnvironment.getApplication(), MctVoucherEntryActivity.class)); // the last use
        assertEquals(MctVoucherEntryActivity.class.getName(), receive().getComponent().getClassName());
    }

    @Test
    public void theResumeQuestionAnsweredASecondTimeKeepsTheLanding() {
        TransferHandler.restoreInProgress = false;
        RuntimeEnvironment.getApplication().getSharedPreferences("RESTORE_DETAILS", Context.MODE_PRIVATE)
                .edit().putBoolean("RESUME_RESTORE", true).commit();
        MobileContentTransferIntro landing = Robolectric.buildActivity(MobileContentTransferIntro.class).setup().get();

        // the question opens at the start and again on a tap of start backup; each answer resumes
        // the restore on a thread of its own
        landing.findViewById(R.id.start_backup_button).performClick();
        for (int answer = 0; answer < 2; answer++) {
            Intent question = shadowOf(landing).getNextStartedActivity();
            assertEquals(ResumeRestoreActivity.class.getName(), question.getComponent().getClassName());
            shadowOf(landing).receiveResult(question, Activity.RESULT_OK, new Intent());
        }
        assertFalse(landing.isFinishing());
    }

    /** Taps receive on the landing screen and gives the phone number it asks for; the screen it opens then. */
    private static Intent receive() {
        MobileContentTransferIntro landing = Robolectric.buildActivity(MobileContentTransferIntro.class).setup().get();
        landing.findViewById(R.id.pair_wireless_devices_button).performClick();
        Intent number = shadowOf(landing).getNextStartedActivity();
        shadowOf(landing).receiveResult(number, Activity.RESULT_OK, new Intent().putExtra("manual_mdn", "5555550100"));
        return shadowOf(landing).getNextStartedActivity();
    }

    private static void useVoucher(Intent entry) throws Exception {
        MctVoucherEntryActivity screen = Robolectric.buildActivity(MctVoucherEntryActivity.class, entry).setup().get();
        ((EditText) screen.findViewById(R.id.voucher_code)).setText("GOOD-2026");
        screen.findViewById(R.id.voucher_submit_button).performClick();
        assertEquals(MCTQRCodeScanning.class.getName(), waitForNext(screen).getComponent().getClassName());
    }

    private static Intent waitForNext(Activity activity) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null) {
                return shadowOf(activity).getNextStartedActivity();
            }
            Thread.sleep(100);
            Screens.idle(100);
        }
        throw new AssertionError("no screen opened");
    }
}
