package com.vallevel.service.userdirectory;

import android.net.Uri;
import android.provider.BaseColumns;

import com.vallevel.service.impl.BAbstractDatabaseComponent;

/**
 * Content URI for the services table, matched as code 2.
 */
public final class UserDirectoryTables$Services implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://" + BAbstractDatabaseComponent.getProviderAuthorities() + "/userdirectory/services");
}
