/*
 * Supplies the SDK database provider with the same service_factory resource that initApp uses.
 */
package com.minonia.syncdrive.android.nab.vox;

import com.vallevel.service.CoreDatabaseProvider;

public class SyncSdkCoreDatabaseProvider extends CoreDatabaseProvider {

    @Override
    protected int getServiceFactoryResId() {
        return R.xml.service_factory;
    }

}
