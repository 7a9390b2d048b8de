/*
 * Runs application-wide start-up and shutdown. initialize builds a dependency graph around this
 * object, injects its own fields, and then sets up logging, analytics, the connectivity and time
 * receivers, and the default uncaught-exception handler. It also repairs backup statuses left in
 * preferences and records the app version code. terminate undoes the listener and receiver
 * registration, and the static shutdown tears down transfer and USB state through the application
 * kept in sApplication. initialize must run first, because inject, terminate, shutdown,
 * refreshConfig and startSync all depend on the graph, the injected fields or the stored
 * application.
 */
package com.bridato.syncdrive.android.ui.application;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.bridato.syncdrive.android.model.application.ApplicationUncaughtExceptionHandler;
import com.bridato.syncdrive.android.model.application.ErrorListener;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.application.TimeChange;
import com.bridato.syncdrive.android.model.application.TimeChangeReceiver;
import com.bridato.syncdrive.android.model.application.UncaughtExceptionHelper;
import com.bridato.syncdrive.android.model.application.WifiConnectionStateListener;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MctUpdateBroadcast;
import com.bridato.syncdrive.android.model.nab.util.UpdateCheckUtils;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.listeners.ConnectivityState;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.ApplicationUpgradeActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.minonia.android.instrumentation.DataCollectorImplementation;
import com.minonia.android.instrumentation.InstrumentationManager;
import com.minonia.android.instrumentation.countly.CountlyConfiguration;
import com.minonia.android.instrumentation.countly.CountlyImplementation;
import com.minonia.auth.AuthenticationStorage;
import com.minonia.configs.Config;
import com.minonia.mct.android.ui.MctLauncherWrapper;
import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.Mct;
import com.minonia.mct.sdk.otg.OTGManager;
import com.minonia.p2p.containers.FileShareContent;
import com.minonia.storage.DataStorage;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;

import dagger.ObjectGraph;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import ly.count.android.api.Countly;

@Singleton
public class SyncDrive implements ErrorListener, NotificationCreator {

    private static final String TAG = "application.SyncDrive";

    /**
     * Set only by initialize; it is used as the Context for resources, system services and
     * broadcasts.
     */
    private Application mApplication;

    /**
     * Built once in initialize; inject passes every later injection request to it.
     */
    private ObjectGraph mObjectGraph;

    @Inject
    DataStorage mDataStorage;
    @Inject
    WifiConnectionStateListener mWifiConnectionStateListener;
    @Inject
    ConnectivityState mConnectivityState;
    @Inject
    TelephonyState mTelephonyState;
    @Inject
    ApiConfigManager mApiConfigManager;
    @Inject
    TimeChange mTimeChange;
    @Inject
    Client mClient;
    @Inject
    PreferenceManager mPreferenceManager;
    @Inject
    WarningFactory mWarningFactory;
    @Inject
    Log mLog;
    @Inject
    Resources mResources;
    @Inject
    DebugProperties mDebugProperties;
    @Inject
    PackageNameHelper mPackageNameHelper;
    @Inject
    AuthenticationStorage mAuthenticationStorage;
    @Inject
    UncaughtExceptionHelper mUncaughtExceptionHelper;
    @Inject
    InstrumentationManager mInstrumentationManager;
    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    /**
     * Static copy of the application, so the static shutdown can read resources without an
     * instance. It stays null until initialize runs.
     */
    private static Application sApplication;

    /**
     * Computed once when the class loads, from the external storage root. initialize deletes this
     * directory in the background whenever it exists.
     */
    static final String OLD_CACHE_DIRECTORY = Environment.getExternalStorageDirectory().toString()
            + "/com.vcast.mediamanager/contacts/";

    /**
     * Non-null only between initialize and terminate. terminate sets it back to null, so a second
     * terminate does not unregister the receiver again.
     */
    private TimeChangeReceiver mTimeChangeReceiver;

    // An empty task, executed once on start-up.
    private static class InitTask extends AsyncTask<Object, Object, Object> {

        InitTask(Log aLog) {
            super(aLog);
        }

        @Override
        protected Object doInBackground(Object[] nothing) {
            return null;
        }
    }


    public final void initialize(Application app) {
        mApplication = app;
        sApplication = app;
        // The module receives both the application and this instance. Injection must happen before
        // any injected field is read below.
        mObjectGraph = ObjectGraph.create(new SyncDriveModule(mApplication, this));
        mObjectGraph.inject(this);

        // Created only after injection, because the task's base class takes the injected log.
        new InitTask(mLog).execute();

        // Logging is enabled for debuggable builds, or when the debug property log.to.logcat is
        // true. For example, a release build with the property missing gets false and logging
        // stays off.
        boolean isLoggableDebug =
                (((mApplication.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) || mDebugProperties
                        .getBooleanProperty("log.to.logcat", false));
        mLog.setLoggingEnabled(isLoggableDebug);

        String countlyKey = mResources.getString(R.string.countly_app_key);
        // A non-empty analytics key selects the Countly delegate, which is then initialised with
        // that key. An empty key selects the data-collector delegate, which posts to the
        // dc_post_url resource.
        if (!TextUtils.isEmpty(countlyKey)) {
            CountlyImplementation countlyImplementation = new CountlyImplementation();
            mInstrumentationManager.setDelegate(countlyImplementation);
            try {
                // Resources.getBoolean throws when the resource is absent. That case is logged,
                // and Countly initialisation below still takes place.
                Countly.sharedInstance().a(mResources.getBoolean(R.bool.countly_disable_update_session_requests));
            } catch (Exception e) {
                mLog.log(TAG, "no boolean value for countly disable update session requests");
            }
            mInstrumentationManager.init(new CountlyConfiguration(mApplication.getApplicationContext(), countlyKey), mLog);
        } else {
            mInstrumentationManager.setDelegate(new DataCollectorImplementation(mResources.getString(R.string.dc_post_url)));
        }
        try {
            // Uses reflection to set the private sHasPermanentMenuKey field of this context's
            // ViewConfiguration to false, so the platform reports no hardware menu key. Any
            // failure, such as the field not existing, is swallowed and start-up continues.
            ViewConfiguration config = ViewConfiguration.get(mApplication);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }

        // register Broadcast receiver to listen connectivity
        MCTBroadcastManager.getInstance(app.getApplicationContext())
                .registerReceiverGlobal(mWifiConnectionStateListener.getWifiReceiver(),
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Three receivers from the same listener are registered for the same connectivity action.
        // terminate unregisters each of the three separately.
        MCTBroadcastManager.getInstance(app.getApplicationContext())
                .registerReceiverGlobal(mWifiConnectionStateListener.getMobileReceiver(),
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        MCTBroadcastManager.getInstance(app.getApplicationContext())
                .registerReceiverGlobal(mWifiConnectionStateListener.getWifiStateReceiver(),
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // A single receiver handles both clock changes and time-zone changes.
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        mTimeChangeReceiver = new TimeChangeReceiver();
        MCTBroadcastManager.getInstance(app.getApplicationContext()).registerReceiverGlobal(mTimeChangeReceiver, filter);

        // Paired with forget in terminate.
        mConnectivityState.listen();
        mTelephonyState.listen();

        mLog.log(TAG, "onCreate()");
        mTimeChange.updateTimestamps();
        mApiConfigManager.setConfigServer(mApplication.getString(R.string.config_server));
        mClient.setCustomValue(buildUserAgent());

        // The new default handler receives the handler that was installed before it, along with
        // this object, the preferences and the config manager.
        Thread.setDefaultUncaughtExceptionHandler(
                new ApplicationUncaughtExceptionHandler(Thread
                        .getDefaultUncaughtExceptionHandler(), this, mPreferencesEndPoint, mApiConfigManager));

        int status = mPreferencesEndPoint.getInt("backup_status");
        int mmStatus = mPreferencesEndPoint.getInt("mm_backup_status");
        int contactsStatus = mPreferencesEndPoint.getInt("contacts_backup_status");
        // When some backup status is stored but no initial_sync_key exists yet, the key is created
        // with the value 0.
        if (status != 0
                && !mPreferencesEndPoint.getPreferences().contains(
                "initial_sync_key")) {
            mPreferencesEndPoint.putLong("initial_sync_key", 0L);
            mLog.log(TAG, "update INITIAL_SYNC_KEY, status: %d", status);
        }
        // A status of 1 found at start-up is logged as stuck. It is rewritten to 3, which the log
        // text names the error status. The media and contacts statuses below get the same rewrite.
        if (status == 1) {
            mLog.log(TAG,
                    "Stuck BACKUP_STATUS detected! Resetting BACKUP_STATUS_IN_PROGRESS to BACKUP_STATUS_ERROR");
            mPreferencesEndPoint.putInt("backup_status", 3);
        } else {
            mLog.log(TAG, "Valid BACKUP_STATUS detected: %d", status);
        }
        if (mmStatus == 1) {
            mLog.log(TAG,
                    "Stuck MM_BACKUP_STATUS detected! Resetting BACKUP_STATUS_IN_PROGRESS to BACKUP_STATUS_ERROR");
            mPreferencesEndPoint.putInt("mm_backup_status", 3);
        }
        if (contactsStatus == 1) {
            mLog.log(TAG,
                    "Stuck CONTACT_BACKUP_STATUS detected! Resetting CONTACT_BACKUP_IN_PROGRESS to BACKUP_STATUS_ERROR");
            mPreferencesEndPoint.putInt("contacts_backup_status", 3);
        }
        try {
            int versionCode = mPackageNameHelper.getVersionCode();
            // A missing stored code reads as -1, so the first run after install or after any
            // version change enters this branch. For example, stored 41 and current 42 do. The
            // branch clears the crash flag, sets the state to RUNNING and, for a logged-in user,
            // sets the auth status. The current code is stored on every start, but not when
            // getVersionCode throws, because the exception skips the store.
            if (versionCode != mPreferencesEndPoint.getIntOrDefault("app_version_code",
                    -1)) {
                mPreferencesEndPoint.putBoolean("applicationCrashed", false);
                mApiConfigManager.setApplicationState(ApplicationState.RUNNING);
                if (mAuthenticationStorage.isUserLoggedIn()) {
                    mPreferenceManager.setAuthStatus(true);
                    mLog.log(TAG, "update nabAuthStatus and "
                            + "RESTORE_NOTIFICATION_CHECK_ATTEMPTED for already logged in user");
                }
            }
            mPreferencesEndPoint.putInt("app_version_code", versionCode);
        } catch (Exception ex) {
            mLog.logException(TAG, "ex: %s", ex);
        }
        // Deletion runs on its own thread so that start-up does not wait on file I/O. Errors are
        // only logged.
        if (new File(OLD_CACHE_DIRECTORY).exists()) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        mDataStorage.cleanDirectory(OLD_CACHE_DIRECTORY, true);
                    } catch (Exception ex) {
                        mLog.logException(TAG, "Exception while deleting the old cache directory", ex);
                    }
                }
            }.start();
        }
        // The USB transfer manager starts only when the otg_enabled resource is true. shutdown
        // checks the same flag before releasing it.
        if (mApplication.getResources().getBoolean(R.bool.otg_enabled)) {
            OTGManager.initialize(mApplication.getApplicationContext(), mLog, null);
        }
        // Runs last, after the default uncaught-exception handler above has been replaced.
        mUncaughtExceptionHelper.installHandler();
    }

    /**
     * Delegates to the graph that initialize built, so calling it before initialize throws a
     * NullPointerException.
     */
    public final void inject(Object object) {
        mObjectGraph.inject(object);
    }

    @SuppressLint("StringFormatMatches")
    private String buildUserAgent() {
        String version = null;
        PackageInfo packageInfo = null;
        try {
            packageInfo = mApplication.getPackageManager().getPackageInfo(mApplication.getPackageName(),
                    0);
            version = packageInfo.versionName;
            mLog.debug(TAG, "client=%s, versionCode=%d",
                    mApplication.getString(R.string.client_name), packageInfo.versionCode);

        } catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
        }
        String osVersion = Build.VERSION.RELEASE;
        String lang = Locale.getDefault().toString();
        StringBuilder extraInfo = new StringBuilder();
        extraInfo.append("Android");
        if (mApplication.getResources().getBoolean(R.bool.user_agent_include_os_version)) {
            extraInfo.append(" ").append(osVersion);
        }
        StringBuilder deviceID = new StringBuilder();
        deviceID.append(Build.MANUFACTURER).append("/");
        String model = Build.MODEL;
        // When the model string is empty, the device name is used instead, and then the product
        // name. For example, manufacturer M with an empty model and device D gives M/D.
        if (model.length() == 0) {
            model = Build.DEVICE;
            if (model.length() == 0) {
                model = Build.PRODUCT;
            }
        }
        deviceID.append(model);
        String agent = mApplication.getString(R.string.user_agent_format,
                version, lang, extraInfo, deviceID);
        mLog.debug(TAG, agent);
        return agent;
    }

    /**
     * Undoes the registrations made in initialize. The time-change receiver is unregistered only
     * while it is still set.
     */
    public final void terminate() {
        mLog.log(TAG, "onTerminate()");
        mTelephonyState.forget();
        mConnectivityState.forget();
        MCTBroadcastManager.getInstance(mApplication.getApplicationContext()).unregisterReceiverGlobal(
                mWifiConnectionStateListener.getWifiReceiver());
        MCTBroadcastManager.getInstance(mApplication.getApplicationContext()).unregisterReceiverGlobal(
                mWifiConnectionStateListener.getMobileReceiver());
        MCTBroadcastManager.getInstance(mApplication.getApplicationContext()).unregisterReceiverGlobal(
                mWifiConnectionStateListener.getWifiStateReceiver());
        if (mTimeChangeReceiver != null) {
            MCTBroadcastManager.getInstance(mApplication.getApplicationContext()).unregisterReceiverGlobal(mTimeChangeReceiver);
            mTimeChangeReceiver = null;
        }
        mDataStorage.getUploadPreviewFile(TAG, mApiConfigManager.getSncAccount());
        // Cancels all of this app's notifications through showCrashNotification.
        showCrashNotification();
    }

    /**
     * Static, and it reads resources through sApplication, so it needs initialize to have run in
     * this process.
     */
    public static void shutdown(Context context) {
        Mct.getInstance().stopNearby();
        if (sApplication.getResources().getBoolean(R.bool.otg_enabled)) {
            // The manager is released only if it was created. The thread stop, folder removal and
            // background-task call that follow still run whenever the flag is on.
            if (OTGManager.isCreated()) {
                OTGManager gManager = OTGManager.getInstance();
                if (gManager != null) {
                    gManager.release();
                }
            }
            Mct.getInstance().stopThreads();
            OTGManager.removeSourceResponderFolders();
            OTGManager.startBackgroundTask(false);
            //clear after uninitialize of manager
            SyncDriveApplication.usbDevice = null;
        }
        // Resets the file-share state, including the static fields in SyncDriveApplication, so a
        // later start does not see leftover values.
        FileShareContent.getInstance().setFileShareMode(false);
        SyncDriveApplication.cachePath = "";
        SyncDriveApplication.fileShareContent = null;
        MctLauncherWrapper.getInstance().stop();
        MctLauncherWrapper.setFileShareContent((FileShareContent) null);
        MCTBroadcastManager.getInstance(context);
        // After the launcher stops, an application-exit intent is broadcast, followed by an update
        // event.
        MCTBroadcastManager.sendBroadcast(new Intent("com.bridato.syncdrive.android.ui.ACTION_APPLICATION_EXIT"));
        MctUpdateBroadcast.buildAndSendEvent(context, 2, null, null, null);

    }

    @Override
    public final void showCrashNotification() {
        // Cancels every notification this app has posted, not only crash-related ones. terminate
        // calls it as its last step.
        NotificationManager nMgr = (NotificationManager) mApplication.getSystemService(Context
                .NOTIFICATION_SERVICE);
        nMgr.cancelAll();
    }

    /**
     * Refreshes the configuration from the config server; when the configuration it gets disables
     * this client, the intent of the upgrade screen with the configuration's upgrade page, else null.
     */
    public final Intent refreshConfig() {
        ApiConfigUpdater updater = mApiConfigManager.getApiConfigUpdater();
        try {
            // A ModelException is only logged, so the check below still runs on whatever
            // configuration the updater holds afterwards.
            updater.refreshConfig(mApiConfigManager);
        } catch (ModelException e) {
            mLog.log(TAG, "refreshConfig: %s", e.getMessage());
        }
        Config config = updater.getSncConfiguration().getConfig();
        // Only a configuration that exists and is disabled produces the upgrade intent. A missing
        // or enabled configuration gives null.
        if (config == null || config.isEnabled()) {
            return null;
        }
        return new Intent(mApplication, ApplicationUpgradeActivity.class)
                .putExtra(UpdateCheckUtils.MANDATORY_UPDATE, true)
                .putExtra(UpdateCheckUtils.APP_UPDATE_URL, config.getUpgradeUrl());
    }

    /**
     * Clears the logged-out flag, marks data storage as started (repeat calls leave it true), sets
     * the state to STARTING and stores the IMSI hash, in that order.
     */
    public final void startSync() {
        mApiConfigManager.setLoggedOut(false);
        if (!mDataStorage.started) {
            mDataStorage.started = true;
        }
        mApiConfigManager.setApplicationState(ApplicationState.STARTING);
        mApiConfigManager.storeImsiHash();
    }
}
