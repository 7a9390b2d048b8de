package com.vallevel.sync.client.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * This utility class contains constant for Database History table
 */
public final class Sync$DatabaseHistory implements BaseColumns {
    /**
     * Uri for the database history table, built on the shared provider authority.
     */
    public static final Uri contentUri = 
        Uri.parse("content://" + Sync.authority + "/sync/databasehistory");
}
