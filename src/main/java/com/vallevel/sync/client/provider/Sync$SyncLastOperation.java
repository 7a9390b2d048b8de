package com.vallevel.sync.client.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * This utility class contains constant for Last Sync Operation table
 */
public final class Sync$SyncLastOperation implements BaseColumns {
    /**
     * Uri for the last sync operation table, built on the shared provider authority.
     */
    public static final Uri contentUri = 
        Uri.parse("content://" + Sync.authority + "/sync/synclastoperation");
}
