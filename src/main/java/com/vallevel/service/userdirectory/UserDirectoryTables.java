/*
 * Holds the content URIs for the four user directory tables. Each is built from the shared
 * provider authority plus the same path the provider's UriMatcher registers, so these URIs resolve
 * to codes 1 to 4 there.
 */
package com.vallevel.service.userdirectory;

import android.net.Uri;
import android.provider.BaseColumns;

import com.vallevel.service.impl.BAbstractDatabaseComponent;

public class UserDirectoryTables {

    public static final class DeviceAgents implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + BAbstractDatabaseComponent.getProviderAuthorities() + "/userdirectory/deviceagents");

        /**
         * Instance fields start as empty strings, not null.
         */
        public String deviceId = "";
        public String appId = "";
        public String deviceType = "";
    }

    public static final class Services implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + BAbstractDatabaseComponent.getProviderAuthorities() + "/userdirectory/services");
    }

    public static final class Storage implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + BAbstractDatabaseComponent.getProviderAuthorities() + "/userdirectory/storage");
    }

    public static final class User implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + BAbstractDatabaseComponent.getProviderAuthorities() + "/userdirectory/users");
    }
}
