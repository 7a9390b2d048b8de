package com.minonia.mct.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.minonia.mct.sdk.R;

import java.io.Closeable;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Small helpers shared by the MCT SDK: build flavour, target SDK, app label and stream closing.
 */
public final class MctUtils {

    private static String cachedValue;

    private MctUtils() {
    }

    /**
     * True unless the build is the R2G flavour (resource bool r2g_build).
     */
    public static boolean isNotR2g(Context context) {
        return !context.getResources().getBoolean(R.bool.r2g_build);
    }

    /**
     * True when the application's target SDK is at least the given level.
     */
    public static boolean isTargetSdkAtLeast(int level, Context context) {
        return context.getApplicationInfo().targetSdkVersion >= level;
    }

    public static String getAppLabel(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        return label == null ? "" : label.toString();
    }

    public static boolean hasAppLabelContaining(Context context, String text) {
        return text != null && getAppLabel(context).contains(text);
    }

    /**
     * The current thread's stack as text, for debug logging.
     */
    public static String getStackTraceText() {
        StringWriter writer = new StringWriter();
        new Throwable().printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static void setCachedValue(String value) {
        cachedValue = value;
    }

    public static String getCachedValue() {
        return cachedValue;
    }

    /**
     * The notification on the given channel (Android O and later). The support library here
     * (25.3.1) has no NotificationCompat.Builder(Context, String) nor setChannelId, so the channel
     * is set on the built notification through the platform builder.
     */
    public static android.app.Notification withChannel(Context context, android.app.Notification notification, String channelId) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && channelId != null) {
            return android.app.Notification.Builder.recoverBuilder(context, notification).setChannelId(channelId).build();
        }
        return notification;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }
}
