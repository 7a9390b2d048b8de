package com.vallevel.sync.client.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * This utility class contains constant for Sync History table
 */
public final class Sync$History implements BaseColumns {
    /**
     * Uri for the sync history table, built on the shared provider authority.
     */
    public static final Uri contentUri =
        Uri.parse("content://" + Sync.authority + "/sync/history");
}
