package com.minonia.syncdrive.android.nab;

import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;

/**
 * Wakes any waiter, then clears activities only when the result code is 0.
 */
class NabManager$4 implements IOperationObserver
{
    NabManager manager;
    
    @Override
    public void onEnd(OperationResult operationResult)
    {
        synchronized (this)
        {
            notifyAll();
            if (operationResult.getResultCode() == 0)
            {
                this.manager.remoteAccess.clearActivities();
                this.manager.log.debug(NabManager.logTag, "resetApp, completed");
            }
            else
            {
                this.manager.log.debug(NabManager.logTag, "resetApp, failed");
            }
        }
    }
}
