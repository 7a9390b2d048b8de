/*
 * Splits a comma-separated option string into a Countly server URL (first field) and app key
 * (second field) and keeps them with the Android Context that CountlyImplementation.init hands to
 * Countly.
 */
package com.minonia.android.instrumentation.countly;

import android.content.Context;

import com.minonia.android.instrumentation.IConfiguration;

public class CountlyConfiguration implements IConfiguration {

    private final Context context;

    public CountlyConfiguration(Context context, String strOptions) {
        this.context = context;

        // For example "s,k" gives serverUrl "s" and appKey "k"; "" gives one empty field, so both
        // stay null; "s," loses its trailing empty field, so appKey is null.
        String[] arrOptions = strOptions.split(",");

        serverUrl = strOptions.length() > 0 ? arrOptions[0] : null;
        appKey = arrOptions.length > 1 ? arrOptions[1] : null;
    }

    private final String serverUrl;
    private final String appKey;

    public final Context getContext() {
        return context;
    }
    public final String getAppKey() {
        return appKey;
    }

    public final String getServerUrl() {
        return serverUrl;
    }
}
