package com.minonia.syncdrive.android.nab.vox;

import com.vallevel.service.sync.SyncManager;

/**
 * The sync component of the NAB SDK's core service, created by ServiceFactory from
 * R.xml.service_factory under the name "SyncManager" that SyncCoreServices sends its commands to.
 */
public class SyncSdkSyncManager extends SyncManager {
}
