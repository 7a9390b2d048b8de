package com.bridato.syncdrive.android.model.configuration;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.bridato.syncdrive.android.model.R;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Identity of this client as sent to the servers: platform, device name, user agent (the custom
 * value, built by SyncDrive at start-up) and the provisioning server address.
 */
@Singleton
public class Client {

    private final Resources mResources;
    private volatile String mCustomValue;

    @Inject
    public Client(Resources resources) {
        mResources = resources;
    }

    /** "TABLET" on large screens, else "HANDSET". */
    public String getDeviceType() {
        int size = mResources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "TABLET" : "HANDSET";
    }

    /** Manufacturer and model, e.g. "samsung/Galaxy Nexus". */
    public String getDeviceName() {
        return Build.MANUFACTURER + "/" + Build.MODEL;
    }

    public String getCustomValue() {
        return mCustomValue;
    }

    public void setCustomValue(String customValue) {
        mCustomValue = customValue;
    }

    public String getProvisioningAddress() {
        return mResources.getString(R.string.provisioning_address);
    }
}
