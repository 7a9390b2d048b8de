package com.bridato.syncdrive.android.ui.feedback;

import android.content.Context;
import android.content.Intent;

import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.mct.sdk.interfaces.MobileContentTransfer;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;

/**
 * Started by the summary screens: unless the user already answered ("feedback_status" 1), marks
 * feedback as pending and opens the in-app feedback screen of the given type (0 transfer
 * finished, 1 cloud restore finished, 3 transfer cancelled).
 */
public class InAppFeedbackAsyncTask extends AsyncTask<MobileContentTransfer, Void, Boolean> {

    private static final String TAG = "InAppFeedbackAsyncTask";

    private final Context context;
    private final PreferencesEndPoint preferences;
    private final int feedbackType;
    public boolean launchedFromNotification;

    public InAppFeedbackAsyncTask(Log log, Context context, PreferencesEndPoint preferences, int feedbackType) {
        super(log);
        this.context = context;
        this.preferences = preferences;
        this.feedbackType = feedbackType;
    }

    @Override
    protected Boolean doInBackground(MobileContentTransfer... transfers) {
        boolean answered = preferences != null && preferences.getInt("feedback_status", -1) == 1;
        if (!answered && preferences != null) {
            preferences.putInt("feedback_status", 2);
        }
        return !answered;
    }

    @Override
    protected void onPostExecute(Boolean show) {
        super.onPostExecute(show);
        mLog.d(TAG, "feedback type %d, show=%b", feedbackType, show);
        if (show) {
            Intent intent = new Intent(context, InAppFeedbackActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("feedback_type", feedbackType);
            intent.putExtra("launched_from_notification", launchedFromNotification);
            context.startActivity(intent);
        }
    }
}
