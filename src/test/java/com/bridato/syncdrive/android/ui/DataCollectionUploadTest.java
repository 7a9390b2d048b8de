package com.bridato.syncdrive.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import com.bridato.syncdrive.android.ui.application.Graph;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ClientInProgressActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.ContentOTGTransferServerTransferActivity;
import com.bridato.syncdrive.android.ui.p2p.activities.MCTUserConsentActivity;
import com.bridato.syncdrive.appserver.AppServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A feedback answer and a stored crash reach the data-collection server (app-server stand-in). */
@RunWith(RobolectricTestRunner.class)
public class DataCollectionUploadTest {

    private AppServer server;

    @Before
    public void start() throws Exception {
        server = new AppServer().start();
        Screens.bindTransferService();
    }

    @After
    public void stop() {
        Screens.unbindTransferService();
        server.stop();
    }

    /** The values of the events of that name posted to dc_post_url, waiting for at least that many. */
    private List<JSONObject> posted(String event, int count) throws Exception {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (int i = 0; i < 100 && rows.size() < count; i++) {
            Thread.sleep(50);
            rows.clear();
            for (String body : server.getPosted("/dc/upload")) {
                JSONObject json = new JSONObject(body);
                if (event.equals(json.getString("event"))) {
                    rows.add(json.getJSONObject("values"));
                }
            }
        }
        return rows;
    }

    @Test
    public void aFeedbackAnswerReachesTheServer() throws Exception {
        InAppFeedbackActivity screen = Robolectric.buildActivity(InAppFeedbackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InAppFeedbackActivity.class)
                        .putExtra("feedback_type", 0)).setup().get();
        screen.findViewById(R.id.feedback_yes_button).performClick();
        Screens.idle(100);
        ListView answers = (ListView) screen.findViewById(R.id.feedback_list);
        answers.getChildAt(1).findViewById(R.id.item_button).performClick();
        ((EditText) screen.findViewById(R.id.comment_edit)).setText("quick and easy");
        screen.findViewById(R.id.submit_button).performClick();
        Screens.idle(100);

        List<JSONObject> feedback = posted("MCTUserFeedback", 1);
        assertEquals(feedback.toString(), 1, feedback.size());
        assertEquals("quick and easy", feedback.get(0).getString("comments"));
        assertEquals("Complete", feedback.get(0).getString("category"));
        assertEquals("01F02T03F", feedback.get(0).getString("answers"));
    }

    @Test
    public void aStoredCrashGoesWithTheReportAndWithoutTheDeclinedIdentifiers() throws Exception {
        // the phone's id and numbers, as its providers hold them
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(phone).setDeviceId("356938035643809");
        shadowOf(phone).setLine1Number("5551234567");
        // a crash, caught by the handler the app installs at its start
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("boom"));
        MCTUserConsentActivity consent = Robolectric.buildActivity(MCTUserConsentActivity.class).setup().get();
        consent.findViewById(R.id.decline_button).performClick();
        // the USB source screen applies the data-collection settings, the stored crash among them
        Robolectric.buildActivity(ContentOTGTransferServerTransferActivity.class).setup();
        ClientInProgressActivity transfer = Robolectric.buildActivity(ClientInProgressActivity.class).setup().get();
        // the receiving side is stopped: what the stop dialog's Yes calls (its buttons reach no
        // listener yet)
        transfer.cancelTransfer(205);
        Screens.idle(100);

        List<JSONObject> errors = posted("MCTErrors", 1);
        assertTrue(errors.toString(), errors.toString().contains("1003"));
        List<JSONObject> devices = posted("MCTDevice", 2);
        assertTrue(devices.toString(), devices.toString().contains(Build.MODEL));
        List<JSONObject> accounts = posted("MCTAccount", 2);
        assertEquals(2, accounts.size()); // this phone's row and the sender's
        assertFalse(accounts.toString(), accounts.toString().contains("356938035643809"));
        assertFalse(accounts.toString(), accounts.toString().contains("5551234567"));
        assertNull(new Graph().uncaughtExceptionHelper().getUncaughtException());
    }
}
