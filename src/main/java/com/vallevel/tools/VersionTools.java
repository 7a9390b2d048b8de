/*
 * Reads this app's own version code and version name from PackageManager, and the device's API
 * level. Each package lookup catches NameNotFoundException, logs it and returns a fallback
 * instead: "" for the string code, 0 for the int code and "0.0.0" for the name. getVersionInfo
 * joins the version name and the SDK version number from SDKVersionTools with "/" and logs the
 * result.
 */
package com.vallevel.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.util.Log;

import com.vallevel.api.sync.launcher.impl.SDKVersionTools;
import com.vallevel.app.CoreConfig;

public class VersionTools {

    private static boolean debugEnabled = CoreConfig.DEBUG && false;

    public static String getVersionCodeString(Context context) {
        // Stays empty only when the package lookup fails.
        String strVersionCode = "";
        String packageName;
        PackageManager pm = context.getPackageManager();

        try {
            packageName = context.getPackageName();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            // Converts the int code to decimal text, for example 42 becomes "42".
            strVersionCode = Integer.toString(pi.versionCode);
        } catch (NameNotFoundException e) {
            Log.e(CoreConfig.logTag, "VersionTools - getVersionCode() exception", e);
        }


        return strVersionCode;
    }
    public static int getVersionCode(Context context) {
        int intVersionCode = 0;
        String packageName;
        PackageManager pm = context.getPackageManager();

        try {
            packageName = context.getPackageName();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            intVersionCode = pi.versionCode;
        } catch (NameNotFoundException e) {
            Log.e(CoreConfig.logTag, "VersionTools - getVersionCodeInt() exception", e);
        }


        return intVersionCode;
    }

    public static String getVersionName(Context context) {
        // Used only if the lookup throws; on success the value is whatever PackageInfo.versionName
        // holds.
        String strVersionName = "0.0.0";
        String packageName;
        PackageManager pm = context.getPackageManager();

        try {
            packageName = context.getPackageName();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            strVersionName = pi.versionName;
        } catch (NameNotFoundException e) {
            Log.e(CoreConfig.logTag, "VersionTools - getVersionName() exception", e);
        }


        return strVersionName;
    }

    public static String getVersionInfo(Context context) {
        // For example, a version name of "2.1.0" gives "2.1.0/" followed by the SDK version
        // number.
        String version = getVersionName(context) + "/" + SDKVersionTools.getSDKVersionNumber();
        Log.i(CoreConfig.logTag, "VersionTools - getVersion: " + version);
        return version;
    }

    public static int getSdkVersion() {
        // This is the API level of the device running the app, not of the app itself.
        return Build.VERSION.SDK_INT;
    }

}
