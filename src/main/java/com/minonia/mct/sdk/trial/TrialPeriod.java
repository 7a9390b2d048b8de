/*
 * Decides whether a time-limited trial has run out, measuring from the timestamp of the
 * classes.dex entry inside the installed APK. getExpiryDate adds the trial length in days to that
 * timestamp, and isExpired compares the result with the current time. Whenever the date cannot be
 * read, or the trial length is not positive, the trial counts as not expired.
 */
package com.minonia.mct.sdk.trial;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TrialPeriod {

    final Context context;
    final boolean logEnabled;

    public static String TAG = "TrialPeriod";

    public TrialPeriod(Context context, boolean logEnabled) {
        this.context = context;
        this.logEnabled = logEnabled;
    }

    public final boolean isExpired(int trialPeriodInDays) {
        if (trialPeriodInDays > 0) {

            Date expiryDate = getExpiryDate(trialPeriodInDays);

            if (expiryDate != null) {
                if (logEnabled) {
                    Log.d(TAG, "expires @" + expiryDate.toString());
                }
            }

            if (expiryDate != null) {
                Date currentDate = Calendar.getInstance().getTime();
                // after is strict: with 30 days the result turns true only once the current time
                // passes the entry time plus 30 days.
                boolean expired = currentDate.after(expiryDate);

                return expired;
            }
        } else {
            if (logEnabled) {
                Log.d(TAG, "No trial period active");
            }
        }
        return false;
    }


    /**
     * Build date, taken from the timestamp of classes.dex in the APK, plus the trial period in days.
     */
    private Date getExpiryDate(int trialPeriod) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(ze.getTime()));
            // Adding to DAY_OF_MONTH rolls over into later months and years as needed.
            cal.add(Calendar.DAY_OF_MONTH, trialPeriod);
            Date created = cal.getTime();
            zf.close();
            return created;
        } catch (Exception e) {
            if (logEnabled) {
                Log.e(TAG, "getBuildDate()", e);
            }
        }
        return null;
    }
}
