package com.vallevel.sync.client.android.syncadapter;

import android.provider.ContactsContract;

/**
 * The app's contacts sync adapter service: started by SyncAdapterApi with the action
 * "<package>.SyncAdapterService", it holds the account authenticator and the contacts sync
 * adapter of the account named in its manifest meta-data.
 */
public class SyncAdapterService extends BAbstractSyncAdapterService {

    @Override
    protected String getAuthority() {
        return ContactsContract.AUTHORITY;
    }
}
