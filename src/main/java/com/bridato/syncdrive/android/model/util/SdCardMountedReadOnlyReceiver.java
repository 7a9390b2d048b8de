/*
 * Responds to a broadcast that reports the SD card as read-only. It acts only when the intent's
 * "read-only" extra is true and public files are not already on the external SD card. It then asks
 * Storage for the current phone storage state. If that state is MEDIA_MOUNTED_READ_ONLY, it backs
 * up public files to external storage for the account from ApiConfigManager.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.bridato.syncdrive.android.model.application.InjectedBroadcastReceiver;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.minonia.storage.DataStorage;
import com.minonia.storage.HandsetStorageDetectionReason;
import com.minonia.storage.Storage;

import javax.inject.Inject;

/**
 * Acts on Intents sent when Android sets the SD card to "read only" state.
 */
public class SdCardMountedReadOnlyReceiver extends InjectedBroadcastReceiver {

    @Inject
    DataStorage mDataStorage;

    @Inject
    Storage mStorage;

    /**
     * The central configuration manager
     */
    @Inject
    ApiConfigManager mApiConfigManager;

    @Override
    public void onReceive(Context mcontext, Intent intent) {
        super.onReceive(mcontext, intent);

        // An intent without the extra counts as not read-only, so nothing is done.
        boolean readOnly = intent.getBooleanExtra("read-only", false);
        if (readOnly && !mDataStorage.getPublicFilesOnExternalSdCard()) {
            // The intent's flag is checked against the storage state read at this moment, so the
            // backup runs only when both agree the card is read-only.
            if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(mStorage.getPhoneStorageState("SdCardMountedReadOnlyReceiver",
                    HandsetStorageDetectionReason.READ_WRITE_ACCESS))) {
                mDataStorage.backupPublicFilesToExternalStorage("SdCardMountedReadOnlyReceiver", mApiConfigManager.getSncAccount());
            }
        }
    }
}
