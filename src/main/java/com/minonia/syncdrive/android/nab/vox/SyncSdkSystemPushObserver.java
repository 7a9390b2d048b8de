package com.minonia.syncdrive.android.nab.vox;

import com.vallevel.service.impl.BAbstractSystemPushObserver;

/**
 * Hands the SMS and WAP pushes to the NAB SDK's core service, with the SDK's service and
 * account configurations.
 */
public class SyncSdkSystemPushObserver extends BAbstractSystemPushObserver {

    public SyncSdkSystemPushObserver() {
        super();
        _iresServicefactory = R.xml.service_factory;
        _iresAccount = R.xml.contact_account_config;
    }
}
