package com.bridato.syncdrive.android.ui.cloudfallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.Screens;
import com.bridato.syncdrive.android.ui.application.Graph;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.ContentUploadEndSummaryActivity;
import com.bridato.syncdrive.android.ui.cloudfallback.activities.RestoreCompletedActivity;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackActivity;
import com.bridato.syncdrive.android.ui.feedback.InAppFeedbackCommentsFragment;
import com.bridato.syncdrive.android.ui.p2p.activities.MctPrivacyAndTermsOfService;

import com.minonia.mct.android.ui.launcher.LauncherIntentService;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.MctTestSupport;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cloud upload summary, cloud restore end, in-app feedback, legal and privacy pages.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAndFeedbackScreensTest {

    @Before
    public void bindTransferService() {
        Screens.bindTransferService();
        // the launcher's content transfer, as HeadlessMCTHelperRoot publishes it once connected
        LauncherIntentService.setMobileContentTransfer(
                MctTestSupport.initializedMct(RuntimeEnvironment.getApplication(), MctTestSupport.log()));
    }

    @After
    public void unbindTransferService() {
        Screens.unbindTransferService();
        LauncherIntentService.setMobileContentTransfer(null);
    }

    @Test
    public void closingTheUploadSummaryEndsTheApplication() {
        ContentUploadEndSummaryActivity screen =
                Robolectric.buildActivity(ContentUploadEndSummaryActivity.class).setup().get();

        screen.findViewById(R.id.aP).performClick();
        Screens.idle(100);

        assertEquals(ApplicationState.EXITING, new Graph().apiConfigManager().getApplicationState());
    }

    @Test
    public void aClosedSummaryNoLongerRefreshesForPartlyTransferredContacts() throws Exception {
        ActivityController<ContentUploadEndSummaryActivity> summary =
                Robolectric.buildActivity(ContentUploadEndSummaryActivity.class).setup();
        ExpandableListView list = (ExpandableListView) summary.get().findViewById(R.id.cb);
        for (int i = 0; i < 100 && list.getExpandableListAdapter() == null; i++) {
            Screens.idle(50);
            Thread.sleep(50);
        }
        final List<String> refreshes = new ArrayList<String>();
        list.getExpandableListAdapter().registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                refreshes.add("changed");
            }
        });
        summary.pause().stop().destroy();

        MCTBroadcastManager.sendBroadcast(new Intent("com.minonia.mct.sdk.content.restore.partiallyTransferredContacts"));
        Screens.idle(100);

        assertEquals(0, refreshes.size());
    }

    @Test
    public void quittingAFinishedRestoreAsksForFeedback() {
        RestoreCompletedActivity screen = Robolectric.buildActivity(RestoreCompletedActivity.class).setup().get();

        screen.findViewById(R.id.quit_button).performClick();
        for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
            Screens.idle(50);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }

        assertTrue(screen.isFinishing());
        Intent feedback = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(feedback);
        assertEquals(InAppFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals(1, feedback.getIntExtra("feedback_type", -1));
    }

    @Test
    public void feedbackGoesFromTheQuestionToTheCommentsAndCancelCloses() {
        InAppFeedbackActivity screen = Robolectric.buildActivity(InAppFeedbackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InAppFeedbackActivity.class)
                        .putExtra("feedback_type", 0)).setup().get();
        // the first page asks its question above Yes and No
        assertEquals(Screens.visibleTexts(screen).toString(), Arrays.asList("Did your transfer go well?", "Yes", "No"),
                Screens.visibleTexts(screen).subList(0, 3));

        screen.findViewById(R.id.feedback_yes_button).performClick();
        Screens.idle(100);
        Fragment shown = screen.getSupportFragmentManager().findFragmentById(R.id.feedback_fragment_container);
        assertTrue(String.valueOf(shown), shown instanceof InAppFeedbackCommentsFragment);
        // its answers, comment box, counter and buttons show one below another
        int[] views = {R.id.feedback_list, R.id.comment_edit, R.id.char_counter, R.id.cancel_button, R.id.submit_button};
        List<Rect> parts = new ArrayList<Rect>();
        for (int view : views) {
            Rect rect = new Rect();
            assertTrue(screen.findViewById(view).getGlobalVisibleRect(rect));
            for (Rect other : parts) {
                assertFalse(rect + " over " + other, Rect.intersects(rect, other));
            }
            parts.add(rect);
        }

        screen.findViewById(R.id.cancel_button).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(0, new Graph().preferences().getInt("feedback_status", -1));
    }

    @Test
    public void aCheckedAnswerStaysCheckedWhenItsRowIsDrawnAgain() {
        InAppFeedbackActivity screen = Robolectric.buildActivity(InAppFeedbackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InAppFeedbackActivity.class)
                        .putExtra("feedback_type", 0)).setup().get();
        screen.findViewById(R.id.feedback_yes_button).performClick();
        Screens.idle(100);
        ListView answers = (ListView) screen.findViewById(R.id.feedback_list);
        ((CheckBox) answers.getChildAt(0).findViewById(R.id.item_button)).setChecked(true);

        // the list draws its rows anew, as when the answer scrolls out of view and back
        ((BaseAdapter) answers.getAdapter()).notifyDataSetChanged();
        Screens.idle(100);

        assertTrue(((CheckBox) answers.getChildAt(0).findViewById(R.id.item_button)).isChecked());
    }

    @Test
    public void theTermsPageLoadsTheTermsAndDoneCloses() {
        MctPrivacyAndTermsOfService screen = Robolectric.buildActivity(MctPrivacyAndTermsOfService.class,
                new Intent(RuntimeEnvironment.getApplication(), MctPrivacyAndTermsOfService.class)
                        .putExtra("PrivacyAndTerms", "Terms")).setup().get();

        WebView page = (WebView) screen.findViewById(R.id.web_view);
        assertEquals(screen.getString(R.string.terms_url), shadowOf(page).getLastLoadedUrl());
        screen.findViewById(R.id.done_button).performClick();
        assertTrue(screen.isFinishing());
    }
}
