package com.vallevel.sync.client.android.syncadapter;

import android.content.Context;
import android.provider.ContactsContract;

import com.minonia.syncdrive.android.nab.vox.R;

/**
 * The app's contacts sync adapter service: started by SyncAdapterApi with the action
 * "<package>.SyncAdapterService", it holds the account authenticator and the contacts sync
 * adapter of the account named in its manifest meta-data. It and its adapter start the SDK with
 * the SDK's service and account configurations, as the system may run them in a process where
 * the app has not started the SDK.
 */
public class SyncAdapterService extends BAbstractSyncAdapterService {

    public SyncAdapterService() {
        super();
        _iresServicefactory = R.xml.service_factory;
        _iresAccount = R.xml.contact_account_config;
    }

    @Override
    protected ABSyncAdapter createSyncAdapter(Context context, String accountType) {
        ABSyncAdapter adapter = super.createSyncAdapter(context, accountType);
        adapter._iresServicefactory = _iresServicefactory;
        adapter._iresAccount = _iresAccount;
        return adapter;
    }

    @Override
    protected String getAuthority() {
        return ContactsContract.AUTHORITY;
    }
}
