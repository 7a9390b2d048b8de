package com.vallevel.service.userdirectory;

import android.net.Uri;
import android.provider.BaseColumns;

import com.vallevel.service.impl.BAbstractDatabaseComponent;

/**
 * Content URI for the users table; inserts here notify observers.
 */
public final class UserDirectoryTables$User implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://" + BAbstractDatabaseComponent.getProviderAuthorities() + "/userdirectory/users");
}
