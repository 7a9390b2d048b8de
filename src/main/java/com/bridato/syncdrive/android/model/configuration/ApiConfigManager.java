package com.bridato.syncdrive.android.model.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.bridato.syncdrive.android.model.R;
import com.minonia.storage.preferences.PreferencesEndPoint;
import com.minonia.util.Log;

import java.security.MessageDigest;
import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * The application's central run-time configuration: life-cycle state (starting, running,
 * exiting), the config server and OpCo that ApiConfigUpdater downloads from, and the values the
 * screens read from the configuration.
 */
@Singleton
public class ApiConfigManager {

    private static final String TAG = "ApiConfigManager";
    static final String SNC_ADDRESS = "snc_address";
    static final String SNC_ACCOUNT = "snc_account";
    static final String IMSI_HASH = "imsi_hash";

    private final Log mLog;
    private final Context mContext;
    private final Resources mResources;
    private final PreferencesEndPoint mPreferencesEndPoint;
    private final Provider<ApiConfigUpdater> mApiConfigUpdater;

    private volatile ApplicationState mApplicationState = ApplicationState.STARTING;
    private volatile boolean mExitRequested;
    private volatile boolean mAppInForeground;
    private volatile boolean mLoggedOut;
    private String mConfigServer;
    private String mForgotPassword;

    @Inject
    public ApiConfigManager(Log log, Context context, Resources resources, PreferencesEndPoint preferencesEndPoint,
            Provider<ApiConfigUpdater> apiConfigUpdater) {
        mLog = log;
        mContext = context;
        mResources = resources;
        mPreferencesEndPoint = preferencesEndPoint;
        mApiConfigUpdater = apiConfigUpdater;
        initConstants();
    }

    /** (Re)reads the values taken from the configuration once a new one is applied. */
    public void initConstants() {
        mForgotPassword = mResources.getString(R.string.forgot_password_url);
    }

    public ApplicationState getApplicationState() {
        return mApplicationState;
    }

    public void setApplicationState(ApplicationState state) {
        mLog.d(TAG, "setApplicationState(%s -> %s)", mApplicationState, state);
        mApplicationState = state;
        mExitRequested = state == ApplicationState.EXITING;
    }

    /** Sets the state unless the application is already exiting; returns whether it changed. */
    public boolean trySetApplicationState(ApplicationState state) {
        if (mApplicationState == ApplicationState.EXITING) {
            return false;
        }
        setApplicationState(state);
        return true;
    }

    public boolean isExitRequested() {
        return mExitRequested;
    }

    public boolean isExitPending() {
        return shouldFinishActivities();
    }

    /** True while the application is exiting: every activity that comes up closes itself. */
    public boolean shouldFinishActivities() {
        return mExitRequested || mApplicationState == ApplicationState.EXITING;
    }

    /** State saved by MainActivity when all activities are finished. */
    public HashMap<String, Object> getStateData() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("state", mApplicationState.name());
        data.put("loggedOut", mLoggedOut);
        return data;
    }

    public void setAppInForeground(boolean appInForeground) {
        mAppInForeground = appInForeground;
    }

    public boolean isAppInForeground() {
        return mAppInForeground;
    }

    public void setLoggedOut(boolean loggedOut) {
        mLoggedOut = loggedOut;
    }

    public boolean isLoggedOut() {
        return mLoggedOut;
    }

    /** The server of the global (SNC) configuration; handed on to ApiConfigUpdater when it is used. */
    public void setConfigServer(String configServer) {
        mLog.d(TAG, "setConfigServer(%s)", configServer);
        mConfigServer = configServer;
    }

    /** The updater that downloads the configuration from the config server. */
    public ApiConfigUpdater getApiConfigUpdater() {
        ApiConfigUpdater updater = mApiConfigUpdater.get();
        updater.setServerUrl(mConfigServer);
        return updater;
    }

    public String getConfigServer() {
        return mConfigServer;
    }

    /** The OpCo whose local configuration is downloaded. */
    public String getSncAddress() {
        return getPreferences().getString(SNC_ADDRESS, null);
    }

    public void setSncAddress(String opCo) {
        getPreferences().edit().putString(SNC_ADDRESS, opCo).apply();
    }

    /** The account whose files DataStorage keeps. */
    public String getSncAccount() {
        return getPreferences().getString(SNC_ACCOUNT, null);
    }

    public String getForgotPassword() {
        return mForgotPassword;
    }

    public boolean isPackageInstalled(String packageName) {
        try {
            mContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isTablet() {
        int size = mResources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Runtime permissions are asked for from Android 6 on. */
    public boolean isPermissionCheckEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** A restricted transfer leaves out messages, call logs and settings. */
    public boolean isRestrictedTransfer() {
        return mResources.getBoolean(R.bool.restricted_transfer);
    }

    /** Keeps a hash (never the value) of the SIM's subscriber id, to notice a SIM swap. */
    public void storeImsiHash() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = telephonyManager == null ? null : telephonyManager.getSubscriberId();
            if (imsi == null) {
                return;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(imsi.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            getPreferences().edit().putString(IMSI_HASH, hex.toString()).apply();
        } catch (Exception e) {
            mLog.d(TAG, "storeImsiHash: %s", e);
        }
    }

    private SharedPreferences getPreferences() {
        return mPreferencesEndPoint.getPreferences();
    }
}
