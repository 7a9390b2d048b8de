package com.minonia.syncdrive.android.nab;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;

/**
 * Its fields are assigned by code elsewhere. On a result of code 0 whose value is 1, it turns on
 * syncing and refreshes the sync state when auto sync is enabled.
 */
class NabManager$2 implements IOperationObserver
{
    NabManager manager;
    NabProxy proxy;
    
    @Override
    public void onEnd(OperationResult result)
    {
        if ((result != null) && (result.getResultCode() == 0) && (result.getValue() != null)
        ) {
            boolean el = ((Integer)result.getValue()).intValue() == 1;
            if (el ) {
                try {
                    if (manager.syncManager.isAutoSyncEnabled2()) {
                        manager.syncManager.setSyncing(true);
                        manager.syncManager.refreshSyncState(proxy);
                    } 
                } catch (NabException ne) {
                    manager.log.error(NabManager.logTag, "onNewGcmPushReceived - onEnd : exception " + ne);
                }
            }
        }
        // The proxy is always disconnected, even on a failed or null result.
        proxy.disconnect();
    }
}
