package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.permission.PermissionRequest;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.permission.MarshmallowPermissionHelper;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.mct.sdk.MCTBroadcastManager;

import javax.inject.Inject;

/**
 * Root of the app's activities: injects the activity from the application's object graph before
 * anything else runs, and closes it when the application exits
 * ("com.bridato.syncdrive.android.ui.ACTION_APPLICATION_EXIT", sent by SyncDrive.shutdown).
 */
public class RootActivity extends ActivityTracer {

    public static final String ACTION_APPLICATION_EXIT = "com.bridato.syncdrive.android.ui.ACTION_APPLICATION_EXIT";

    /** Which side of a transfer the user chose: receiving or sending. */
    public static boolean isReceiverFlow = false;
    public static boolean isSenderFlow = false;
    /** Source and target roles set by the landing screens. */
    public static boolean isSourceRole = false;
    public static boolean isTargetRole = false;

    @Inject
    public ApiConfigManager mApiConfigManager;
    @Inject
    public ActivityRuntimeState mActivityRuntimeState;
    @Inject
    public PermissionManager mPermissionManager;
    @Inject
    public ActivityLauncher mActivityLauncher;
    @Inject
    public MarshmallowPermissionHelper mPermissionHelper;
    @Inject
    public InstrumentationManager mInstrumentationManager;

    /** A shared-file set still has to replace the inventory (see checkFileShare). */
    protected boolean fileShareCheckPending = true;

    private boolean exiting = false;

    /** Between onPause and onResume. */
    protected boolean isPaused = false;

    /** Set when the system re-creates this screen from its saved state (a re-launch). */
    protected boolean viewClassLookupFailed = false;

    private BroadcastReceiver exitReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((InjectedApplication) getApplication()).inject(this);
        super.onCreate(savedInstanceState);
        viewClassLookupFailed = savedInstanceState != null;
    }

    /**
     * Asks the system for the required permissions that are not granted yet. Returns true when a
     * request was made: the answer then comes to onRequestPermissionsResult with requestCode.
     */
    protected boolean requestMissingPermissions(Activity activity, int requestCode) {
        PermissionRequest.Builder builder = new PermissionRequest.Builder(requestCode);
        for (String permission : PermissionConstant.REQUIRED_PERMISSIONS) {
            if (!mPermissionManager.hasPermission(activity, permission)) {
                builder.addPermissions(permission);
            }
        }
        PermissionRequest request = builder.build();
        if (request.getPermissions().length == 0) {
            return false;
        }
        mPermissionManager.requestPermission(activity, request);
        return true;
    }

    /** Starts the app again from its launcher screen in a new task. */
    protected void restartApp() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    public boolean isExiting() {
        return exiting;
    }

    public void setExiting(boolean exiting) {
        this.exiting = exiting;
    }

    protected void registerExitReceiver() {
        if (exitReceiver == null) {
            exitReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onExitRequested();
                }
            };
            MCTBroadcastManager.getInstance(this);
            MCTBroadcastManager.registerReceiver(exitReceiver, new IntentFilter(ACTION_APPLICATION_EXIT));
        }
    }

    protected void unregisterExitReceiver() {
        if (exitReceiver != null) {
            MCTBroadcastManager.getInstance(this);
            MCTBroadcastManager.unregisterReceiver(exitReceiver);
            exitReceiver = null;
        }
    }

    /** The application is exiting: the state says so (later screens close at once) and this one closes. */
    protected void onExitRequested() {
        setExiting(true);
        mApiConfigManager.setApplicationState(ApplicationState.EXITING);
        finish();
    }

    /** Whether this screen may stay up in the given application state. */
    protected boolean isRunningState(ApplicationState state) {
        return state != ApplicationState.EXITING;
    }

    /** Marks the application as in the foreground, and closes this screen when it is exiting. */
    protected void updateRuntimeStateOnResume() {
        mApiConfigManager.setAppInForeground(true);
        if (!isRunningState(mApiConfigManager.getApplicationState())) {
            finish();
        }
    }

    protected boolean shouldTrackOnResume() {
        return true;
    }

    protected boolean shouldTrackOnPause() {
        return false;
    }

    /** Records that the user saw a screen. */
    protected void trackScreen(String screenName) {
        mLog.d("RootActivity", "screen: %s", screenName);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        updateRuntimeStateOnResume();
        checkOnResume();
        if (shouldTrackOnResume()) {
            trackScreen(getClass().getSimpleName());
        }
    }

    @Override
    protected void onPause() {
        if (shouldTrackOnPause()) {
            mLog.d("RootActivity", "screen left: %s", getClass().getSimpleName());
        }
        updateRuntimeStateOnPause();
        isPaused = true;
        super.onPause();
    }

    /** Opens another screen of the app in place of this one. */
    public void launchActivity(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void exitActivity() {
        finish();
    }

    /** A dialog of this screen was cancelled. */
    protected void handleCancel() {
        finish();
    }

    protected void updateRuntimeStateOnPause() {
        mApiConfigManager.setAppInForeground(false);
    }

    /** Run on every resume; screens that must not be interrupted override it with nothing. */
    protected void checkOnResume() {
    }

    public static String getOsName() {
        return "Android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isBlackBerryDevice() {
        return "BlackBerry".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** LG phones report the manufacturer "LGE". */
    public static boolean isLgeDevice() {
        return "LGE".equalsIgnoreCase(Build.MANUFACTURER);
    }

    @Override
    protected void onDestroy() {
        unregisterExitReceiver();
        super.onDestroy();
    }
}
