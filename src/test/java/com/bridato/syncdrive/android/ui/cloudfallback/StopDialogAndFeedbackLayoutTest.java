package com.bridato.syncdrive.android.ui.cloudfallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.Screens;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentUploadInProgressActivity;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentUploadStoppedSummaryActivity;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackActivity;
import com.minonia.mct.android.ui.launcher.LauncherIntentService;
import com.minonia.mct.sdk.MctTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** F22 the app's own dialog (CustomAlertDialog) answers its buttons; F19 the feedback comments screen. */
@RunWith(RobolectricTestRunner.class)
public class StopDialogAndFeedbackLayoutTest {

    @Before
    public void bindTransferService() {
        Screens.bindTransferService();
        LauncherIntentService.setMobileContentTransfer(
                MctTestSupport.initializedMct(RuntimeEnvironment.getApplication(), MctTestSupport.log()));
    }

    @After
    public void unbindTransferService() {
        Screens.unbindTransferService();
        LauncherIntentService.setMobileContentTransfer(null);
    }

    @Test
    public void yesInTheStopDialogStopsTheUpload() {
        ContentUploadInProgressActivity screen =
                Robolectric.buildActivity(ContentUploadInProgressActivity.class).setup().get();
        Screens.idle(100);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        screen.findViewById(R.id.aW).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView yes = (TextView) dialog.findViewById(R.id.third_button);
        assertEquals(screen.getString(R.string.yes), yes.getText().toString());
        yes.performClick();

        assertTrue(!dialog.isShowing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ContentUploadStoppedSummaryActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theFeedbackCommentsShowOneBelowAnother() {
        InAppFeedbackActivity screen = Robolectric.buildActivity(InAppFeedbackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InAppFeedbackActivity.class)
                        .putExtra("feedback_type", 1)).setup().get();
        screen.findViewById(R.id.feedback_yes_button).performClick();
        Screens.idle(100);

        int[] parts = {R.id.feedback_list, R.id.comment_edit, R.id.char_counter, R.id.cancel_button, R.id.submit_button};
        List<Rect> shown = new ArrayList<Rect>();
        for (int part : parts) {
            Rect rect = new Rect();
            assertTrue(screen.findViewById(part).getGlobalVisibleRect(rect));
            for (Rect other : shown) {
                assertFalse(rect + " over " + other, Rect.intersects(rect, other));
            }
            shown.add(rect);
        }
    }
}
