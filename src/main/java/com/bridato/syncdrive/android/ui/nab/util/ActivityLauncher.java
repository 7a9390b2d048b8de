package com.bridato.syncdrive.android.ui.nab.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bridato.syncdrive.android.ui.permission.activities.PermissionActivity;
import com.minonia.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Starts the screens that several activities open: a web page, the runtime permission screen.
 */
@Singleton
public class ActivityLauncher {

    private static final String TAG = "ActivityLauncher";

    private final Context mContext;
    private final Log mLog;

    @Inject
    public ActivityLauncher(Context context, Log log) {
        mContext = context;
        mLog = log;
    }

    /**
     * Opens the URL in the browser.
     *
     * @param titleRes the title of the page, used for the chooser when no default browser is set
     * @param chooser  whether to always let the user pick the app
     */
    public void openUrl(String url, int titleRes, boolean chooser) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (chooser) {
            intent = Intent.createChooser(intent, mContext.getString(titleRes));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            mLog.e(TAG, "no activity to open %s", url);
        }
    }

    /**
     * Opens the permission screen; its result comes back to the activity's onActivityResult with
     * the request code.
     *
     * @param permissionType which permission set to ask for (PermissionActivity.EXTRA_TYPE)
     * @param mandatory      whether the flow cannot go on without them
     */
    public void launchPermissionActivity(Activity activity, int requestCode, int permissionType, boolean mandatory) {
        mLog.d(TAG, "launchPermissionActivity(%d, %d, %b)", requestCode, permissionType, mandatory);
        Intent intent = new Intent(activity, PermissionActivity.class);
        intent.putExtra(PermissionActivity.EXTRA_REQUEST_CODE, requestCode);
        intent.putExtra(PermissionActivity.EXTRA_TYPE, permissionType);
        intent.putExtra(PermissionActivity.EXTRA_MANDATORY, mandatory);
        activity.startActivityForResult(intent, requestCode);
    }
}
