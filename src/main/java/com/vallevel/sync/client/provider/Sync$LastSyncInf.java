package com.vallevel.sync.client.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * This utility class contains constant for Last Sync Info table
 */
public final class Sync$LastSyncInf implements BaseColumns {
    /**
     * Uri for the last sync info table; its path segment is "syncinf".
     */
    public static final Uri contentUri =
        Uri.parse("content://" + Sync.authority + "/sync/syncinf");
}
