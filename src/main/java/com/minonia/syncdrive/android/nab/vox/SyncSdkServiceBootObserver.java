package com.minonia.syncdrive.android.nab.vox;

import com.vallevel.service.impl.BAbstractServiceBootObserver;

/**
 * Restarts the core service of the NAB SDK on boot, on an upgrade of the app and on its alarms,
 * with the SDK's service and account configurations.
 */
public class SyncSdkServiceBootObserver extends BAbstractServiceBootObserver {

    public SyncSdkServiceBootObserver() {
        super();
        _iresServicefactory = R.xml.service_factory;
        _iresAccount = R.xml.contact_account_config;
    }
}
