package com.minonia.syncdrive.android.nab;

import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;

/**
 * Login observer for doAuth; it sets the authenticated flag and wakes the waiting thread.
 */
class NabManager$3 implements IOperationObserver
{
    final NabManager manager;
    
    NabManager$3(NabManager manager)
    {
        this.manager = manager;
    }
    
    @Override
    public void onEnd(OperationResult operationResult)
    {
        synchronized (this)
        {
            // A null result would throw here, before the waiting thread is woken.
            this.manager.log.debug(NabManager.logTag, "doAuth onEnd result " + operationResult.getResultCode());
            if (operationResult.getResultCode() == 0)
            {
                this.manager.authenticated = true;

            } 
            else
            {
                this.manager.authenticated = false;
            }
            // Wakes the waiter before the listeners are notified; doAuth can only go on once this
            // block releases the lock.
            notifyAll();
            this.manager.notifyAuthListeners(operationResult);
        }
    }
}
