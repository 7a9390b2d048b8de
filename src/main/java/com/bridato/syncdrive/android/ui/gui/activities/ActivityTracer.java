/*
 * Base activity that logs each lifecycle callback through the injected Log, after the superclass
 * has handled it. Each message is tagged with the activity's toString. When instance state is
 * saved, the activity's local class name is also stored in SyncDriveApplication.cachePath unless
 * trackSavedActivity is set.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.minonia.util.Log;

import javax.inject.Inject;

public class ActivityTracer extends AppCompatActivity {
    @Inject
    public Log mLog;
    public boolean trackSavedActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logLifecycleEvent("onCreate");
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        logLifecycleEvent("onNewIntent");
    }

    @Override
    protected void onStart() {
        super.onStart();
        logLifecycleEvent("onStart");
    }

    @Override
    protected void onPause() {
        super.onPause();
        logLifecycleEvent("onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        logLifecycleEvent("onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        logLifecycleEvent("onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logLifecycleEvent("onDestroy");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        logLifecycleEvent("onRestoreInstanceState");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        logLifecycleEvent("onSaveInstanceState");
        // A subclass that sets trackSavedActivity opts out, leaving cachePath at whichever
        // activity last saved state.
        if (!this.trackSavedActivity) {
            SyncDriveApplication.cachePath = getLocalClassName();
            if (this.mLog != null) {
                this.mLog.debug("ActivityTracer", "onSaveInstanceState: CURRENT Saved Activity: %s", getLocalClassName());
            }
        }
    }

    private void logLifecycleEvent(String event) {
        // mLog stays null until injectMembers has run, and events before that are skipped instead
        // of throwing.
        if (this.mLog != null) {
            this.mLog.debug("ActivityTracer", "%s: %s", toString(), event);
        }
    }
}
