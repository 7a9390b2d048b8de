package com.vallevel.sync.client.provider;

import com.vallevel.service.impl.BAbstractDatabaseComponent;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holds the content provider authority for the sync data.
 */
public class Sync {
    /**
     * Resolved once at class load; every content Uri below is built from this value.
     */
    public static final String authority =
        BAbstractDatabaseComponent.getProviderAuthorities();

    /**
     * This utility class contains constant for Additional Field table
     */
    public static final class AdditionalField implements BaseColumns {
        /**
         * Uri for the additional field table, built on the shared provider authority.
         */
        public static final Uri contentUri = 
            Uri.parse("content://" + Sync.authority + "/sync/additionalfield");
    }

    /**
     * This utility class contains constant for Current Sync Inf table
     */
    public static final class CurrentSyncInf implements BaseColumns {
        /**
         * Uri for the current sync info table, built on the shared provider authority.
         */
        public static final Uri contentUri =
            Uri.parse("content://" + Sync.authority + "/sync/currentsyncinf");
    }

    /**
     * This utility class contains constant for Database History table
     */
    public static final class DatabaseHistory implements BaseColumns {
        /**
         * Uri for the database history table, built on the shared provider authority.
         */
        public static final Uri contentUri = 
            Uri.parse("content://" + Sync.authority + "/sync/databasehistory");
    }

    /**
     * This utility class contains constant for Sync History table
     */
    public static final class History implements BaseColumns {
        /**
         * Uri for the sync history table, built on the shared provider authority.
         */
        public static final Uri contentUri =
            Uri.parse("content://" + Sync.authority + "/sync/history");
    }

    /**
     * This utility class contains constant for Ids table
     */
    public static final class Ids implements BaseColumns {
        /**
         * Uri for the sync ids table; its path segment is "syncids".
         */
        public static final Uri contentUri = 
            Uri.parse("content://" + Sync.authority + "/sync/syncids");
    }

    /**
     * This utility class contains constant for Last Sync Info table
     */
    public static final class LastSyncInf implements BaseColumns {
        /**
         * Uri for the last sync info table; its path segment is "syncinf".
         */
        public static final Uri contentUri =
            Uri.parse("content://" + Sync.authority + "/sync/syncinf");
    }

    /**
     * This utility class contains constant for Sync Account History table
     */
    public static final class SyncAccountHistory implements BaseColumns {
        /**
         * Uri for the sync account history table, built on the shared provider authority.
         */
        public static final Uri contentUri = 
            Uri.parse("content://" + Sync.authority + "/sync/syncaccounthistory");
    }

    /**
     * This utility class contains constant for Last Sync Operation table
     */
    public static final class SyncLastOperation implements BaseColumns {
        /**
         * Uri for the last sync operation table, built on the shared provider authority.
         */
        public static final Uri contentUri = 
            Uri.parse("content://" + Sync.authority + "/sync/synclastoperation");
    }
}
