/*
 * Wraps one NAB service instance and tracks whether it is connected. The mark of serviceReference
 * is the connected flag, and the reference holds the service only while marked. connect starts an
 * asynchronous connection whose callback sets the mark, wakes threads in waitForService, then
 * forwards the result to the caller's observer; getService returns the service at once when
 * connected, otherwise it connects and waits.
 */
package com.minonia.syncdrive.android.nab;

import android.content.Context;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.NabServiceApi;
import com.minonia.syncdrive.android.nab.api.RemoteAccessApi;
import com.minonia.syncdrive.android.nab.api.SynchronizationApi;
import com.minonia.util.Log;

import java.util.concurrent.atomic.AtomicMarkableReference;
import com.minonia.syncdrive.android.nab.api.OperationResult;

public final class NabProxy
{
    public static final String logTag = NabProxy.class.getSimpleName();
    final Log log;
    private final Context context;
    final NabServiceApi service;
    /**
     * Starts as (null, false); a successful connect moves it to (service, true) and disconnect
     * back to (null, false).
     */
    final AtomicMarkableReference<NabServiceApi> serviceReference = new AtomicMarkableReference<NabServiceApi>(null, false);

    public NabProxy(Context context, Log log, NabServiceApi service) {
        this.context = context;
        this.log = log;
        this.service = service;
    }

    public final boolean isConnected() {
        boolean result = false;
        try {
            result = this.serviceReference.isMarked();
        }
        catch (Exception x) {
            this.log.debugException(logTag, "isConnected: Exception", x);
        }
        return result;
    }

    /**
     * Returns true only when already connected, and then the observer is not called. Otherwise
     * returns false and the observer hears the outcome later; if service.connect throws, the
     * observer is never called.
     */
    public final boolean connect(IOperationObserver observer) {
        boolean bConnected = false;
        if (isConnected())
        {
            this.log.debug(logTag, "connect: already connected");
            bConnected = true;
        }
        else
            try
            {
                this.service.connect(new NabProxy.ConnectObserver(this, observer));
            }
            catch (NabException e) {
                this.log.debugException(logTag, "connect: NabException", e);
            }
        return bConnected;
    }

    /**
     * Returns without blocking when connected; otherwise connects and blocks for up to about three
     * seconds.
     */
    public final NabServiceApi getService()
            throws NabException
    {
        try
        {
            if (this.serviceReference.isMarked())
            {
                return this.serviceReference.getReference();
            }
        }
        catch (Exception e) {
            this.log.debugException(logTag, "connect: NabException", e);
            throw new NabException("Could not connect to NAB Service.");
        }
        return waitForService(3000L);
    }

    public final RemoteAccessApi getRemoteAccess()
            throws NabException
    {
        NabServiceApi svc = getService();
        return svc.getRemoteAccess();
    }

    public final SynchronizationApi getSynchronization()
            throws NabException
    {
        NabServiceApi svc = getService();
        return svc.getSynchronization();
    }
    private NabServiceApi waitForService(long timeout) throws NabException{
        connect(null);
        // The deadline is 3000 ms after the connect request; if woken unmarked at 1200 ms, the
        // next wait is 1800 ms, and at or past 3000 ms the loop stops and throws.
        long timeoutStamp = System.currentTimeMillis() + 3000;
        NabServiceApi result = null;

        // The connect callback notifies this monitor once it has set the mark.
        synchronized (this.serviceReference) {
            while(true){
                long waitTime = timeoutStamp - System.currentTimeMillis();
                if(waitTime <= 0){
                    break;
                }
                try {
                // The mark is checked under the monitor, and the callback sets it before taking
                // the monitor to notify, so a mark set before the wait is seen here and one set
                // later wakes the wait.
                if(this.serviceReference.isMarked()){
                    result = this.serviceReference.getReference();
                        return result;
                }
                } catch (Exception ex){
                    log.debugException(logTag, "getNabServiceApi: Exception", ex);
                }
                try {
                    this.serviceReference.wait(waitTime);
                } catch(InterruptedException ex){
                    log.debugException(logTag, "getNabServiceApi:InterruptedException", ex);
                }
            }
        }
        throw new NabException("Could not connect to NAB Service.");
    }

    /**
     * Clearing the mark first makes isConnected false even if service.disconnect then throws.
     */
    public final void disconnect()
    {
        try
        {
            this.serviceReference.set(null, false);
            if (this.service != null)
                this.service.disconnect();
        } catch (Exception e) {
            this.log.debugException(logTag, "disconnect: Exception", e);
        }
    }

    static class ConnectObserver implements IOperationObserver
    {
        final NabProxy proxy;
        final IOperationObserver observer;

        ConnectObserver(NabProxy nabProxy, IOperationObserver observer)
        {
            this.proxy = nabProxy;
            this.observer = observer;
        }

        @Override
        public void onEnd(OperationResult result)
        {
            if (result.getResultCode() == 0)
            {
                // Succeeds only from the disconnected (null, false) state, so a repeated success
                // callback leaves the state unchanged.
                this.proxy.serviceReference.compareAndSet(null, this.proxy.service, false, true);
                synchronized (this.proxy.serviceReference) {
                    this.proxy.serviceReference.notifyAll();
                }
                this.proxy.log.debug(NabProxy.logTag, "connect: connected");
            }
            else
            {
                this.proxy.log.debug(NabProxy.logTag, "connect: connection failed");
            }
            // The caller's observer runs after the mark is set, so it can rely on isConnected, as
            // connectService in NabManager does.
            if (this.observer != null)
            {
                this.observer.onEnd(result);
            }
        }
    }
}
