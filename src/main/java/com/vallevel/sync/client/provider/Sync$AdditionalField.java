package com.vallevel.sync.client.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * This utility class contains constant for Additional Field table
 */
public final class Sync$AdditionalField implements BaseColumns {
    /**
     * Uri for the additional field table, built on the shared provider authority.
     */
    public static final Uri contentUri = 
        Uri.parse("content://" + Sync.authority + "/sync/additionalfield");
}
