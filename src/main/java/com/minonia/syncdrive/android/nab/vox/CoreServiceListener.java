package com.minonia.syncdrive.android.nab.vox;

import com.vallevel.api.userdirectory.UserDirectoryException;
import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.minonia.util.Log;

/**
 * Listener of one SDK operation: registers itself with the user directory and is detached when
 * the operation ends.
 */
abstract class CoreServiceListener {

    static final String TAG = "Nab" + CoreServiceListener.class.getSimpleName();

    final Log log;
    final SdkAccess sdkAccess;

    CoreServiceListener(Log log, SdkAccess sdkAccess) {
        this.log = log;
        this.sdkAccess = sdkAccess;
    }

    CoreServiceListener(BSDKAccessImpl owner) {
        this(owner.log, owner.sdkAccess);
    }

    final void register(UserDirectoryObserver observer) {
        try {
            if (sdkAccess.getUserDirectory() != null) {
                sdkAccess.getUserDirectory().registerObserver(observer);
            }
        } catch (UserDirectoryException e) {
            log.e(TAG, "register", e);
        }
    }

    final void unregister(UserDirectoryObserver observer) {
        try {
            if (sdkAccess.getUserDirectory() != null) {
                sdkAccess.getUserDirectory().unregisterObserver(observer);
            }
        } catch (UserDirectoryException e) {
            log.e(TAG, "unregister", e);
        }
    }

    /**
     * Detaches this listener from what it registered with.
     */
    public void disconnect() {
        if (this instanceof UserDirectoryObserver) {
            unregister((UserDirectoryObserver) this);
        }
    }
}
