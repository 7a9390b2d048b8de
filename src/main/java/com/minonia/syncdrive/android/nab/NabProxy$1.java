package com.minonia.syncdrive.android.nab;

import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;

/**
 * Connect callback: it marks the proxy connected on code 0, then forwards the result to the
 * caller's observer, if there is one.
 */
class NabProxy$1 implements IOperationObserver
{
    final NabProxy proxy;
    final IOperationObserver observer;
    
    NabProxy$1(NabProxy nabProxy, IOperationObserver observer)
    {
        this.proxy = nabProxy;
        this.observer = observer;
    }
    
    @Override
    public void onEnd(OperationResult result)
    {
        if (result.getResultCode() == 0)
        {
            // Succeeds only from the empty, unmarked state, so a second success does not change an
            // existing connection.
            this.proxy.serviceReference.compareAndSet(null, this.proxy.service, false, true);
            this.proxy.log.debug(NabProxy.logTag, "connect: connected");
        }
        else
        {
            this.proxy.log.debug(NabProxy.logTag, "connect: connection failed");
        }
        if (this.observer != null)
        {
            this.observer.onEnd(result);
        }
    }
}
