package com.vallevel.sync.client.provider;

import com.vallevel.service.impl.BAbstractDatabaseComponent;

/**
 * Holds the content provider authority for the sync data.
 */
public class Sync {
    /**
     * Resolved once at class load; every content Uri below is built from this value.
     */
    public static final String authority =
        BAbstractDatabaseComponent.getProviderAuthorities();
}
