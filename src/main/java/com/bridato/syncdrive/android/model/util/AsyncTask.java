package com.bridato.syncdrive.android.model.util;

import com.minonia.util.Log;

/**
 * The app's AsyncTask: android.os.AsyncTask that logs when it starts, ends and is cancelled.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {

    protected final Log mLog;

    public AsyncTask(Log log) {
        mLog = log;
    }

    /** The background work; the default does nothing. */
    protected Result runInBackground(Params[] params) {
        return null;
    }

    /** Runs on the UI thread with the result of runInBackground(Params[]). */
    protected void onResult(Result result) {
    }

    public boolean isFinished() {
        return getStatus() == Status.FINISHED;
    }

    /** Starts the task. */
    @SuppressWarnings("unchecked")
    public final android.os.AsyncTask<Params, Progress, Result> start() {
        return execute();
    }

    @Override
    protected Result doInBackground(Params... params) {
        return runInBackground(params);
    }

    @Override
    protected void onPreExecute() {
        mLog.d("AsyncTask", "%s started", getClass().getName());
    }

    @Override
    protected void onPostExecute(Result result) {
        mLog.d("AsyncTask", "%s ended", getClass().getName());
        onResult(result);
    }

    @Override
    protected void onCancelled() {
        mLog.d("AsyncTask", "%s cancelled", getClass().getName());
    }
}
