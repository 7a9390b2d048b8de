package com.bridato.syncdrive.android.model.permission;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.minonia.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Checks and asks for runtime permissions and keeps the requests still waiting for an answer.
 */
public class PermissionManager implements PermissionConstant {

    private static final String TAG = "PermissionManager";

    private final PermissionRequestFactory mPermissionRequestFactory;
    private final ContextCompat mContextCompat;
    private final ActivityCompat mActivityCompat;
    private final HandlerFactory mHandlerFactory;
    private final Log mLog;
    private final Context mContext;
    private final NotificationManager mNotificationManager;
    private final Map<Integer, PermissionRequest> mPending = new HashMap<Integer, PermissionRequest>();

    public PermissionManager(PermissionRequestFactory permissionRequestFactory, ContextCompat contextCompat,
            ActivityCompat activityCompat, HandlerFactory handlerFactory, Log log, Context context,
            NotificationManager notificationManager) {
        mPermissionRequestFactory = permissionRequestFactory;
        mContextCompat = contextCompat;
        mActivityCompat = activityCompat;
        mHandlerFactory = handlerFactory;
        mLog = log;
        mContext = context;
        mNotificationManager = notificationManager;
    }

    public boolean hasPermission(Context context, String permission) {
        return !mActivityCompat.isRuntimePermissions()
                || mContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                mLog.d(TAG, "missing permission %s", permission);
                return false;
            }
        }
        return true;
    }

    public boolean hasContactsPermission() {
        return hasPermissions(mContext, CONTACTS_PERMISSIONS);
    }

    public boolean hasMessagesPermission() {
        return hasPermissions(mContext, MESSAGES_PERMISSIONS);
    }

    /** Reading SMS, as the default messaging app needs. */
    public boolean hasMessagingPermission() {
        return hasPermission(mContext, Manifest.permission.READ_SMS);
    }

    public boolean hasCallLogsPermission() {
        return hasPermissions(mContext, CALL_LOGS_PERMISSIONS);
    }

    public boolean isContactsEnabled() {
        return hasContactsPermission();
    }

    public boolean isMessagesEnabled() {
        return hasMessagesPermission();
    }

    /** Asks the system for the permissions of the request that are not granted yet. */
    public void requestPermission(Activity activity, PermissionRequest request) {
        synchronized (mPending) {
            mPending.put(request.getRequestCode(), request);
        }
        mLog.d(TAG, "requestPermission(%d)", request.getRequestCode());
        mActivityCompat.requestPermissions(activity, request.getPermissions(), request.getRequestCode());
    }

    /** Closes the request answered by onRequestPermissionsResult; returns whether all were granted. */
    public boolean handleResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        synchronized (mPending) {
            mPending.remove(requestCode);
        }
        boolean granted = grantResults != null && permissions != null && grantResults.length > 0
                && grantResults.length == permissions.length;
        if (granted) {
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
        }
        mLog.d(TAG, "handleResult(%d): granted=%b", requestCode, granted);
        return granted;
    }

    public boolean isPending(int requestCode) {
        synchronized (mPending) {
            return mPending.containsKey(requestCode);
        }
    }
}
