package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads this package's version from the package manager.
 */
@Singleton
public class PackageNameHelper {

    private final Context mContext;

    @Inject
    public PackageNameHelper(Context context) {
        mContext = context;
    }

    private PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
    }

    /** The version code; throws when the package cannot be found. */
    public int getVersionCode() throws PackageManager.NameNotFoundException {
        return getPackageInfo().versionCode;
    }

    /** The version name, or null when the package cannot be found. */
    public String getAppVersion() {
        try {
            return getPackageInfo().versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getPackageName() {
        return mContext.getPackageName();
    }
}
