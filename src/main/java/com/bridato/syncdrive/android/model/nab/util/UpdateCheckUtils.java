/*
 * Static helpers for version checks and config refresh timing. compareVersions parses two strict
 * three-part numeric versions and returns 1, 0, -1 or -2. isAppUpgrade strips "-SNAPSHOT" from the
 * config version before delegating and treats only 1 as an upgrade. getAppVersion and
 * getVersionCode read the app's own PackageInfo and fall back to "1.0" and -1.
 * isConfigRefreshNeeded compares whole-hour buckets of two epoch-millisecond times against a
 * 24-hour threshold.
 */
package com.bridato.syncdrive.android.model.nab.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.minonia.util.Log;

/**
 * Utility checks for app versions and config refresh.
 */
public class UpdateCheckUtils {

    public static final String APP_UPDATE_URL = "failure.updUrl";
    public static final String MANDATORY_UPDATE = "mandatory_update";
    private static final String LOG_TAG = "UpdateCheckUtils";
    public static final String DEFAULT_APP_VERSION = "1.0";

    public UpdateCheckUtils() {

    }

    /**
     * Checks whether configVersion (with any "-SNAPSHOT" suffix removed) compares as lower than versionCode.
     * 
     * @param configVersion
     *            the first version
     * @param versionCode
     *            the second version
     * 
     * @return boolean: true when compareVersions returns 1
     */
    public static boolean isAppUpgrade(String configVersion, String versionCode) {
        // replace removes every occurrence, not only a trailing one. For example, "2.1.0-SNAPSHOT"
        // becomes "2.1.0", and compared with "2.2.0" this gives 1, so the result is true. A null
        // configVersion throws here before compareVersions is reached.
        if (configVersion.contains("-SNAPSHOT")) {
            configVersion = configVersion.replace("-SNAPSHOT", "");
        }
        int compareOutput = compareVersions(configVersion, versionCode);
        // Equal (0), newer (-1) and malformed (-2) inputs all yield false.
        return (compareOutput == 1);
    }

    public static String getAppVersion(Context context, Log log) {
        PackageInfo pInfo = null;
        String versionText = null;
        try {
            // Flag 0 asks for no extra package details; only versionName is read.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionText = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            log.e(LOG_TAG, "No app version found");
            versionText = DEFAULT_APP_VERSION;
        }
        return versionText;
    }
    


    public static int getVersionCode(Context context) {
        // Stays -1 when the package lookup fails, because the exception is swallowed without
        // logging.
        int versionCode = -1;
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return versionCode;

    }

    /**
     * compareVersion value return the following corresponding values : 1 => case when versionLeft < versionRight 0 => case when versionLeft =
     * versionRight -1 => case when versionLeft > versionRight -2 => case when versionLeft and/or versionRight are/is not set in the right
     * format.
     **/
    public static int compareVersions(String versionLeft, String versionRight) {
        int nReturn = 0;
        // Null, empty or whitespace-only input on either side gives -2.
        if (versionLeft != null && versionRight != null && !versionLeft.trim().equals("") && !versionRight.trim().equals("")) {
            // Identical strings return 0 before any format check, so two equal malformed strings
            // such as "abc" and "abc" give 0, not -2.
            if (!versionLeft.equals(versionRight)) {
                boolean leftMatched = versionLeft.matches("\\d+\\.\\d+\\.\\d+");
                boolean rightMatched = versionRight.matches("\\d+\\.\\d+\\.\\d+");
                if (leftMatched && rightMatched) {
                    int left[] = null;
                    int right[] = null;
                    try {
                        left = convertStringArrayToIntArray(versionLeft.split("\\."));
                        right = convertStringArrayToIntArray(versionRight.split("\\."));
                    } catch (NumberFormatException nfe) {
                        // The regex lets in digit runs of any length, so a part too large for int,
                        // such as "99999999999.0.0", still ends up here.
                        return -2;
                    }

                    // After the regex check, both splits always have three parts, so the else
                    // branch is only a guard.
                    if (left.length == 3 && right.length == 3) {
                        // Major, minor and patch are compared in turn, and the first difference
                        // decides the result. Comparison is numeric: "1.10.0" against "1.9.5" has
                        // equal majors, and 10 > 9 gives -1.
                        if (left[0] < right[0]) {
                            return 1;
                        } else if (left[0] > right[0]) {
                            return -1;
                        } else if (left[1] < right[1]) {
                            return 1;
                        } else if (left[1] > right[1]) {
                            return -1;
                        } else if (left[2] < right[2]) {
                            return 1;
                        } else if (left[2] > right[2]) {
                            return -1;
                        }
                    } else {
                        nReturn = -2;
                    }

                } else {
                    nReturn = -2;
                }
            } else {
                nReturn = 0;
            }
        } else {
            nReturn = -2;
        }

        return nReturn;
    }

    /**
     * Returns null for a null array; an element that is not an int throws NumberFormatException,
     * which the caller turns into -2.
     */
    private static int[] convertStringArrayToIntArray(String[] arrayString) throws NumberFormatException {
        int[] arrayInteger = null;
        if (arrayString != null) {
            arrayInteger = new int[arrayString.length];
            for (int i = 0; i < arrayString.length; ++i) {
                arrayInteger[i] = Integer.parseInt(arrayString[i]);
            }
        }
        return arrayInteger;
    }
    
    public static boolean isConfigRefreshNeeded(long lastConfigDownload, Log log) {
	    boolean refreshNeeded = false;
	    // Integer division cuts each time down to whole hours since the epoch, so minutes are lost
	    // before the subtraction.
	    long  currentHour = System.currentTimeMillis()/(1000 * 60 * 60);
	    long  lastConfigHour = lastConfigDownload /(1000 * 60 * 60);
	    log.d(LOG_TAG, "isConfigRefreshNeeded called with current hour :" + currentHour + " and lastConfigDownload :" + lastConfigHour);
	
	    long hourDifference = currentHour - lastConfigHour; 
	    // Because both times are cut to the hour, the real gap that returns true can be just over
	    // 23 hours. For example, a last download at 10:59:59 falls in hour bucket H, 10:00 the
	    // next day falls in H+24, and the check passes. A lastConfigDownload of 0 always
	    // refreshes, and a future value gives a negative difference, which never does.
	    if (hourDifference >= 24){
	    	log.d(LOG_TAG, "isConfigRefreshNeeded returning true");
	    	refreshNeeded = true; 
	    } 
	    return refreshNeeded;
    }

}
