package com.vallevel.service.userdirectory;

import android.net.Uri;
import android.provider.BaseColumns;

import com.vallevel.service.impl.BAbstractDatabaseComponent;

/**
 * Column constants come from BaseColumns; the fields are per-instance defaults, not columns.
 */
public final class UserDirectoryTables$DeviceAgents implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://" + BAbstractDatabaseComponent.getProviderAuthorities() + "/userdirectory/deviceagents");

    public String deviceId = "";
    public String appId = "";
    public String deviceType = "";
}
