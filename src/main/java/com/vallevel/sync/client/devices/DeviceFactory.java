/*
 * Keeps one lazily created AndroidDevice for the process. The Context overload must run first,
 * because before then the no-argument overload only logs an error and returns null.
 */
package com.vallevel.sync.client.devices;

import android.content.Context;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.devices.android.AndroidDevice;

public class DeviceFactory {

    private static AndroidDevice instance = null;

    /**
     * Once the instance exists, any later context passed here is ignored.
     */
    public static AndroidDevice getInstance(Context context) {
        if (instance == null) {
            instance = new AndroidDevice();
            instance.initialize(context);
        }

        return instance;
    }

    public static AndroidDevice getInstance() {
        if (instance == null) {
            Log.e(CoreConfig.logTag, "DeviceFactory - getInstance NULL");
        }

        return instance;
    }
}
