package com.vallevel.service.userdirectory;

import android.net.Uri;
import android.provider.BaseColumns;

import com.vallevel.service.impl.BAbstractDatabaseComponent;

/**
 * Content URI for the storage table, matched as code 4.
 */
public final class UserDirectoryTables$Storage implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://" + BAbstractDatabaseComponent.getProviderAuthorities() + "/userdirectory/storage");
}
