package com.bridato.syncdrive.android.model.util;

import android.app.Activity;
import android.os.Handler;

import com.minonia.util.Log;

/**
 * Simple wrapper around AsyncTask: runs the start action in the background and the
 * complete action afterwards, creating and starting the task on the UI thread.
 */
public class AsyncTaskWrapper {

    final Runnable startAction;

    final Runnable completeAction;

    final Log log;

    private final Activity activity;

    private final Handler handler;

    AsyncTaskWrapper.AsyncTaskWorker worker;

    /**
     * Callers cannot supply a handler; the task is created and started through the activity's
     * runOnUiThread.
     */
    public AsyncTaskWrapper(Log log, Activity activity, Runnable startAction, Runnable completeAction) {
        this(log, activity, null, startAction, completeAction);
    }

    private AsyncTaskWrapper(Log log, Activity activity, Handler handler, Runnable startAction, Runnable completeAction) {
        this.log = log;
        this.activity = activity;
        this.handler = null;
        this.startAction = startAction;
        this.completeAction = completeAction;
        Runnable temp = new Runnable() {
            @Override
            public void run() {
                // The worker keeps a reference to this wrapper to reach startAction and
                // completeAction when it runs.
                worker = new AsyncTaskWrapper.AsyncTaskWorker(AsyncTaskWrapper.this, AsyncTaskWrapper.this.log);
            }
        };
        if (this.activity != null) {
            this.activity.runOnUiThread(temp);
        } else if (this.handler != null) {
            this.handler.post(temp);
        }
    }

    /**
     * Call only after construction: the start is queued on the UI thread behind the runnable that
     * creates the worker.
     */
    public final void execute() {
        Runnable temp = new Runnable() {
            @Override
            public void run() {
                // Relies on the creation runnable having run first on the same thread.
                // runOnUiThread runs at once when already on the UI thread, and otherwise queues
                // in posting order.
                worker.execute();
            }
        };
        if (this.activity != null) {
            this.activity.runOnUiThread(temp);
        } else if (this.handler != null) {
            this.handler.post(temp);
        }
    }

    class AsyncTaskWorker extends AsyncTask<Void, Void, Void> {

        final AsyncTaskWrapper wrapper;

        public AsyncTaskWorker(AsyncTaskWrapper wrp, Log log) {
            super(log);
            this.wrapper = wrp;
        }

        @Override
        protected final Void doInBackground(Void[] params) {
            // A null startAction is skipped, so the worker goes straight to completion.
            if (wrapper.startAction != null) {
                wrapper.startAction.run();
            }
            return null;
        }

        @Override
        protected final void onPostExecute(Void result) {
            // Runs after doInBackground returns; a null completeAction means nothing happens on
            // completion.
            if (wrapper.completeAction != null) {
                wrapper.completeAction.run();
            }
        }
    }

}
