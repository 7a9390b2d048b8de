/*
 * Base activity that tracks the application's running or exiting state through mApiConfigManager
 * and sends every exit path into finishAllActivities. onCreate and onResume mark the app RUNNING
 * unless an exit is already under way. onResume, the Back key and onExitRequested call
 * finishAllActivities, which sets EXITING, may save state through the injected DataStorage, and
 * finishes this activity. The isPaused flag follows onPause and onRestart.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.gui.activities.ExitableActivity;
import com.minonia.storage.DataStorage;

import javax.inject.Inject;

public abstract class MainActivity extends AbstractLauncherActivity implements ExitableActivity {
    /**
     * Cleared in onRestart rather than onResume, so after a pause that does not stop the activity
     * it stays true on resume.
     */
    protected boolean isPaused = false;
    @Inject
    protected DataStorage mDataStorage;
    /**
     * Reset to false in onCreate and never set to true in this class, so the save in
     * finishAllActivities depends on subclasses enabling it.
     */
    protected boolean shouldSaveState;

    @Override
    @SuppressLint({"MissingSuperCall"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mLog.d("gui.activities.MainActivity", "%s.onCreate(...,first=%b)", new Object[]{getClass().getName(), Boolean.valueOf(false)});
        this.shouldSaveState = false;
        // Skipping RUNNING while exiting keeps a newly created activity from undoing an exit
        // already in progress.
        if (!isExiting()) {
            this.mApiConfigManager.setApplicationState(ApplicationState.RUNNING);
        }
    }

    public final void finishAllActivities() {
        this.mLog.d("gui.activities.MainActivity", "%s.finishAllActivities: state=%s", new Object[]{getClass().getName(), this.mApiConfigManager.getApplicationState()});
        this.mLog.d("gui.activities.MainActivity", "stacktrace(for debug): %s", Log.getStackTraceString(new Exception()));
        setExiting(true);
        this.mApiConfigManager.setApplicationState(ApplicationState.EXITING);
        // The isFinishing guard keeps repeated calls from saving state or calling finish twice,
        // but the exiting flag and EXITING state are still set on every call.
        if (!isFinishing()) {
            if (this.shouldSaveState) {
                this.mDataStorage.saveState("gui.activities.MainActivity", this.mApiConfigManager.getStateData());
            }
            finish();
        }
        Runtime.getRuntime().gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        this.mLog.d("gui.activities.MainActivity", "%s.onKeyDown", new Object[]{getClass().getName()});
        // Back exits the app, yet the event still goes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishAllActivities();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        this.mLog.d("gui.activities.MainActivity", "%s.onResume", new Object[]{getClass().getName()});
        super.onResume();
        // Either check alone is enough, so an activity resumed after an exit was begun or
        // requested finishes as well.
        if (this.mApiConfigManager.getApplicationState() == ApplicationState.EXITING || this.mApiConfigManager.isExitRequested()) {
            finishAllActivities();
        } else {
            this.mApiConfigManager.setApplicationState(ApplicationState.RUNNING);
        }
    }

    @Override
    protected void onPause() {
        this.mLog.d("gui.activities.MainActivity", "%s.onPause", new Object[]{getClass().getName()});
        super.onPause();
        this.isPaused = true;
    }

    @Override
    protected void onRestart() {
        this.mLog.d("gui.activities.MainActivity", "%s.onRestart", new Object[]{getClass().getName()});
        super.onRestart();
        this.isPaused = false;
    }

    @Override
    protected final void onExitRequested() {
        super.onExitRequested();
        finishAllActivities();
    }
}
