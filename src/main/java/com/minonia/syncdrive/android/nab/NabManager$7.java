package com.minonia.syncdrive.android.nab;

import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;

/**
 * Connect observer for connectService; it only wakes the thread waiting on this object.
 */
class NabManager$7 implements IOperationObserver
{
    final NabManager manager;

    NabManager$7(NabManager nabManager)
    {
        this.manager = nabManager;
    }
    
    @Override
    public void onEnd(OperationResult paramOperationResult)
    {
        synchronized (this)
        {
            notifyAll();
        }
    }
}
