package com.bridato.syncdrive.android.ui.feedback;

import android.content.pm.PackageManager;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.DataCollectorHandler;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.ui.R;
import com.minonia.p2p.containers.datacollector.DataCollection;
import com.minonia.p2p.containers.datacollector.Feedback;
import com.minonia.p2p.containers.datacollector.MergedCollection;
import com.minonia.util.Log;

import java.util.Date;

/**
 * Submit task. All the work runs in onPreExecute on the UI thread; doInBackground does nothing.
 */
class InAppFeedbackCommentsFragment$2 extends AsyncTask<Void, Void, Void> {
    final InAppFeedbackCommentsFragment fragment;

    InAppFeedbackCommentsFragment$2(final InAppFeedbackCommentsFragment fragment, Log arg0) {
        super(arg0);
        this.fragment = fragment;
    }

    @Override
    protected Void doInBackground(Void[] params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        fragment.dismissProgressDialog();
        // Clearing the field stops onAttach from bringing the dialog back.
        fragment.uploadTask = null;

        fragment.exitFeedback();
    }

    @Override
    protected void onPreExecute() {
        fragment.showProgressDialog();
        DataCollection dataCollection = null;
        // Type 0 and type 3 use the base collection, labelled "Complete" and "Cancel". Type 1 uses
        // the updated collection, and no category is set for it here.
        if (fragment.feedbackType == 0) {
            dataCollection = fragment.mDataCollectionWrapper.getCollection();
            dataCollection.getFeedback().setCategory("Complete");
        } else if (fragment.feedbackType == 1) {
            dataCollection = fragment.mDataCollectionWrapper.getUpdatedCollection();
        } else if (fragment.feedbackType == 3) {
            dataCollection = fragment.mDataCollectionWrapper.getCollection();
            dataCollection.getFeedback().setCategory("Cancel");
        } else {
            mLog.error(InAppFeedbackCommentsFragment.logTag, "Unknown feedback type: %d",
                    fragment.feedbackType);
        }

        // For an unknown type dataCollection is still null when it is read here.
        Feedback feedback = dataCollection.getFeedback();
        try {
            // If the package lookup fails, the feedback keeps whatever version it already had.
            feedback.setVersion(fragment.getActivity().getPackageManager().getPackageInfo(
                    fragment.getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            mLog.debugException(InAppFeedbackCommentsFragment.logTag, "Cannot retrieve version", e);
        }

        String sessionId = DataCollectorHandler.getAppSessionId();
        // Null session ids are sent as an empty string.
        if (sessionId == null) {
            sessionId = "";
        }
        feedback.setSessionId(sessionId);

        String opco = fragment.getResources().getString(
                R.string.feedback_opco);
        feedback.setOpco(opco);
        feedback.setOrigin("target");
        feedback.setXmlVersion("1.0");

        StringBuffer answers = new StringBuffer();
        for (int i = 0; i < fragment.adapter.getCount(); i++) {
            InAppFeedbackCommentsFragment$Item item =
                    (InAppFeedbackCommentsFragment$Item) fragment.adapter.getItem(i);
            if (fragment.feedbackType == 3) {
                // Each answer is written as "0", its id, then T or F. For example, id 12 selected
                // gives "012T". Type 3 uses the id stored before the shuffle; the other types use
                // list position plus answerOffset.
                answers.append(String.format("0%d%s", item.getAnswerId(),
                        item.isSelected() ? "T" : "F"));
            } else {
                answers.append(String.format("0%d%s", fragment.answerOffset + i,
                        item.isSelected() ? "T" : "F"));
            }
        }
        mLog.debug(InAppFeedbackCommentsFragment.logTag, "answers: %s", answers);

        feedback.setAnswers(answers.toString());
        feedback.setComments(fragment.commentEdit.getText().toString());
        dataCollection.setOpco(opco);

        int appDurationFromStart =

                (int) (System.currentTimeMillis() - fragment.startTime) / 1000;
        feedback.putInt(

                "survey_app_exit_time",
                appDurationFromStart);
        // The merged collection's target gets the same session id as the feedback.
        fragment.mergedCollection = new MergedCollection(dataCollection);

        fragment.mergedCollection.getTarget().setSessionId(sessionId);

        Date endDate = new Date();

        fragment.mLog.debug(InAppFeedbackCommentsFragment.logTag,
                "uploading Feedback data Collection.local end_date="
                        +
                        "%s", endDate);

        String appName = fragment.getString(
                R.string.feedback_app_name);
        String newAccountMessage = fragment.getString(
                R.string.feedback_new_account_message);
        String existingAccountMessage = fragment.getString(
                R.string.feedback_existing_account_message);
        // The end and send dates are always written to the base collection, even for type 1.
        fragment.mDataCollectionWrapper.getCollection().getApplication().setTransferEnd(
                endDate);
        fragment.mDataCollectionWrapper.getCollection().getApplication()
                .setUploadDate(new Date());

        DataCollectorHandler dataCollectorHandler = new DataCollectorHandler(fragment.mLog, "",
                opco, fragment.mDataCollectionWrapper.getCollection(),
                fragment.mDataCollectionWrapper.getUpdatedCollection(),
                fragment.getActivity(), appName, existingAccountMessage,
                newAccountMessage, fragment.mInstrumentationManager,
                fragment.mUncaughtExceptionHelper);
        dataCollectorHandler.reportFeedback(fragment.mergedCollection);
    }
}
