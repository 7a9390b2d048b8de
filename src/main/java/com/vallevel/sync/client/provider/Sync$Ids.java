package com.vallevel.sync.client.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * This utility class contains constant for Ids table
 */
public final class Sync$Ids implements BaseColumns {
    /**
     * Uri for the sync ids table; its path segment is "syncids".
     */
    public static final Uri contentUri = 
        Uri.parse("content://" + Sync.authority + "/sync/syncids");
}
