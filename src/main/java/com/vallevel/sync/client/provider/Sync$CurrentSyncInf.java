package com.vallevel.sync.client.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * This utility class contains constant for Current Sync Inf table
 */
public final class Sync$CurrentSyncInf implements BaseColumns {
    /**
     * Uri for the current sync info table, built on the shared provider authority.
     */
    public static final Uri contentUri =
        Uri.parse("content://" + Sync.authority + "/sync/currentsyncinf");
}
