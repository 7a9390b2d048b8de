package com.bridato.syncdrive.android.ui.feedback;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.minonia.mct.ui.fragments.FragmentsReplaceableInterface;
import com.minonia.dc.DataCollectionWrapper;

import javax.inject.Inject;

/**
 * First feedback page: asks whether the transfer went well. The answer goes to data collection
 * and the activity moves on to the comments page.
 */
public class InAppFeedbackQuestionFragment extends AbstractBaseFragment implements View.OnClickListener {

    @Inject
    protected DataCollectionWrapper mDataCollectionWrapper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback_question, container, false);
        view.findViewById(R.id.feedback_yes_button).setOnClickListener(this);
        view.findViewById(R.id.feedback_no_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        String answer = v.getId() == R.id.feedback_yes_button ? "Yes" : "No";
        if (mDataCollectionWrapper != null && mDataCollectionWrapper.getCollection() != null
                && mDataCollectionWrapper.getCollection().getNpValues() != null) {
            mDataCollectionWrapper.getCollection().getNpValues().putValue("MCT_FeedbackQuestion", answer);
        }
        Bundle next = new Bundle();
        next.putString("feedback_page", "comments");
        if (getActivity() instanceof FragmentsReplaceableInterface) {
            ((FragmentsReplaceableInterface) getActivity()).returnResult(next);
        }
    }
}
