/*
 * Startup activity that makes sure permissions are in place before it starts the content transfer
 * launcher. onCreate creates the launcher wrapper, then either waits for a runtime permission
 * request (code 99) or goes straight to checkPermissionsAndStartLauncher. That method marks this
 * device as target and either starts the launcher or opens the permission screen with request code
 * 7. The result of that screen starts the launcher once the transfer permissions are held. The
 * PermissionsDialogListener callbacks only log.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.ui.application.SyncDriveApplication;
import com.bridato.syncdrive.android.ui.permission.listeners.PermissionsDialogListener;
import com.minonia.mct.android.ui.MctLauncherWrapper;

public class MctStartupActivity extends MctAbstractStartupActivity implements PermissionsDialogListener {
    /**
     * Request code for the runtime permission request; onRequestPermissionsResult matches it as
     * the literal 99, so the two must change together.
     */
    int permissionRequestCode = 99;
    protected MctLauncherWrapper startupLauncherWrapper = null;
    private final Handler handler = new Handler();

    @Override
    protected Object getLogTag() {
        return LOG_TAG;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        mLog.d(LOG_TAG, "onRequestPermissionsResult(): requestCode=%d", requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Startup continues after the system dialog whatever was granted;
            // checkPermissionsAndStartLauncher checks the permissions again.
            case 99: {
                checkPermissionsAndStartLauncher();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLog.d(LOG_TAG, "onActivityResult(): requestCode=%d", requestCode);
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 7: {
                // Code 7 is the request code passed to the permission activity in
                // checkPermissionsAndStartLauncher; the launcher starts only if the transfer
                // permissions are now held.
                if (mPermissionManager.hasPermissions(this, PermissionConstant.TRANSFER_PERMISSIONS)) {
                    startLauncher();
                }
                break;
            }
        }
    }

    /**
     * Passes any pending shared file content to the launcher before starting it, so it goes out
     * with this session.
     */
    private void startLauncher() {
        mLog.d(LOG_TAG, "launchACMEactivity(): contactsEnabled=%b, msgEnabled=%b",
                mPermissionManager.isContactsEnabled(), mPermissionManager.isMessagesEnabled());

        if (SyncDriveApplication.fileShareContent != null) {
            MctLauncherWrapper.setFileShareContent(SyncDriveApplication.fileShareContent);
        }
        startupLauncherWrapper.start();
        // Called after start returns; it does nothing here and serves as the hook for subclasses.
        onLauncherStarted();
    }

    protected void onLauncherStarted() {

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void checkPermissionsAndStartLauncher() {
        // Clears any source info and marks this device as target before the check; the log line
        // shows the resulting flags.
        sourceInfo = null;
        isTarget = true;

        mLog.d(LOG_TAG, "doStartupStuff(): source=%b, target=%b", isSource, isTarget);
        // The entry check uses STARTUP_PERMISSIONS, while the return path in onActivityResult
        // checks TRANSFER_PERMISSIONS. When the startup set is already held, the launcher starts
        // at once.
        if (!mPermissionManager.hasPermissions(this, PermissionConstant.STARTUP_PERMISSIONS)) {
            mActivityLauncher.launchPermissionActivity(this, 7, 1, true);
        } else {
            startLauncher();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, true);

        // The launcher must exist before checkPermissionsAndStartLauncher, which can start it
        // synchronously.
        startupLauncherWrapper = MctLauncherWrapper.initialize(this.getApplicationContext());

        // When requestMissingPermissions returns true, startup pauses here and resumes in
        // onRequestPermissionsResult with code 99.
        if (!requestMissingPermissions(this, permissionRequestCode)) {
            checkPermissionsAndStartLauncher();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onAllPermissionsGranted() {
        mLog.d(LOG_TAG, "onAllPermissionsGranted()...");
    }

    @Override
    public final void onAllPermissionsDenied() {
        mLog.d(LOG_TAG, "onAllPermissionsDeny()...");
    }

    @Override
    public final void onMandatoryPermissionDenied() {
        mLog.d(LOG_TAG, "onMandatoryPermissionDeny() - some mandatory is denied?");
    }

    @Override
    public final void onSomeMandatoryPermissionDenied() {
        mLog.d(LOG_TAG, "onMandatoryPermissionDeny() - some mandatory is denied?");
    }

    @Override
    public final void onPermissionsDialogCancelled() {
    }

    @Override
    public final void onPermissionsDialogDismissed() {
    }
}
