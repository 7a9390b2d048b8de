package com.bridato.syncdrive.android.ui.feedback;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ContentTransferBaseActivity;
import com.minonia.mct.ui.fragments.FragmentsReplaceableInterface;
import com.minonia.util.Log;

/**
 * In-app feedback: the question page, then the comments page (type 3, a cancelled transfer, goes
 * straight to the comments). The comments page ends the screen by returning a null result.
 */
public class InAppFeedbackActivity extends ContentTransferBaseActivity implements FragmentsReplaceableInterface {

    private int feedbackType;

    @Override
    protected Object getLogTag() {
        return "MCT_FeedbackPage";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_feedback);
        feedbackType = getIntent().getIntExtra("feedback_type", 0);
        if (savedInstanceState == null) {
            Bundle first = new Bundle();
            first.putString("feedback_page", feedbackType == 3 ? "comments" : "question");
            returnResult(first);
        }
    }

    @Override
    public final Log getLogger() {
        return mLog;
    }

    @Override
    public final void returnResult(Bundle bundle) {
        if (bundle == null) {
            finish();
            return;
        }
        Fragment fragment;
        if ("comments".equals(bundle.getString("feedback_page"))) {
            fragment = new InAppFeedbackCommentsFragment();
            Bundle args = new Bundle();
            args.putInt("feedback_type", feedbackType);
            fragment.setArguments(args);
        } else {
            fragment = new InAppFeedbackQuestionFragment();
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.feedback_fragment_container, fragment).commit();
    }
}
