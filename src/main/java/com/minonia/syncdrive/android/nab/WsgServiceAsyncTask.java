/*
 * Runs one NabActions request as a unit of work handed to NabManager.execute. run calls
 * runOperation, which subclasses override, and passes any non-null result to onEnd. Before the
 * action runs, tryAuthenticate waits briefly for authentication, creates a proxy, and connects
 * both the proxy and its synchronization channel, producing a code-3 result if any step fails.
 * Results and errors are posted to the caller's NabResultHandler through the manager's result
 * launcher. The proxy field links these steps, so tryAuthenticate must run before any step that
 * uses it.
 */
package com.minonia.syncdrive.android.nab;

import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.util.NabActions;
import com.minonia.syncdrive.android.nab.api.IOperationObserver;
import com.minonia.syncdrive.android.nab.api.OperationResult;
import com.minonia.util.Log;

import java.util.HashMap;
import java.util.Map;

public class WsgServiceAsyncTask implements NabManager.AuthListener, NabManager.WsgRunnable, IOperationObserver {
    private static final String logTag = WsgServiceAsyncTask.class.getSimpleName();
    protected NabActions actions;
    protected Map<String, Object> params;
    protected NabProxy proxy;
    private NabManager nabManager;
    private NabResultHandler resultHandler;
    private final Log log;
    /**
     * Monitor that onAuthResult notifies to wake a thread waiting in tryAuthenticate.
     */
    private Object waitLock = new Object();

    public WsgServiceAsyncTask(Log _log, NabActions actions, Map<String, Object> params, NabResultHandler resultHandler, NabManager nabManager) {
        this.log = _log;
        this.actions = actions;
        this.params = params;
        this.resultHandler = resultHandler;
        this.nabManager = nabManager;
        // Null params become an empty map, so subclasses can call params.get directly; a missing
        // key still returns null.
        if (this.params == null) {
            this.params = new HashMap();
        }
    }

    @Override
    public final NabActions getAction() {
        return this.actions;
    }

    @Override
    public final void onAuthResult() {
        synchronized (this.waitLock) {
            this.waitLock.notifyAll();
        }
    }

    /**
     * Returns null when the task is ready to run its action with a connected proxy, and a code-3
     * result otherwise. If authentication has not been attempted yet, it waits at most 5000 ms.
     * The wait ends on onAuthResult, on the timeout or on an interrupt, and the check below runs
     * in each case.
     */
    protected final OperationResult tryAuthenticate(boolean bCheckAuth) {
        OperationResult result = null;
        if (!this.nabManager.isAuthAttempted()) {
            // wait up to 5 seconds for a pending authentication to finish
            this.nabManager.addAuthListener(this);
            try {
                synchronized (this.waitLock) {
                    try {
                        this.waitLock.wait(5000);
                    } catch (InterruptedException e) {
                        this.log.logException(logTag, "waitAuthentication", e, new Object[0]);
                    }
                }
            } finally {
                // Removed in finally, so the manager does not keep this task as a listener once
                // the wait is over.
                this.nabManager.removeAuthListener(this);
            }
        }
        // With bCheckAuth false, the task connects even when it is not authenticated.
        if (!bCheckAuth || this.nabManager.isAuthenticated()) {
            this.proxy = this.nabManager.createProxy();
            if (tryToConnect()) {
                try {
                    // Second stage: once the proxy is connected, its synchronization channel must
                    // connect too.
                    if (!this.proxy.getSynchronization().tryToConnect()) {
                        this.log.error(logTag, "cannot connect to the nab Sync");
                        result = new OperationResult();
                        result.setResultCode(3);
                    }
                } catch (NabException exception) {
                    this.log.logException(logTag, "Operation Result Code " + exception.getErrorCode(), exception, new Object[0]);
                    if (result == null) {
                        result = new OperationResult();
                    }
                    result.setResultCode(3);
                }
            } else {
                this.log.error(logTag, "cannot connect to the nab service");
                result = new OperationResult();
                result.setResultCode(3);
            }
            return result;
        }
        result = new OperationResult();
        result.setResultCode(3);
        return result;
    }

    /**
     * Returns the proxy's connected state after waiting up to 10000 ms. The wait is repeated only
     * when it is interrupted and the proxy is still not connected.
     */
    private boolean tryToConnect() {
        boolean result = false;
        if (this.proxy != null) {
            IOperationObserver observer = new IOperationObserver() {
                @Override
                public void onEnd(OperationResult status) {
                    // Inside this anonymous class, "this" is the observer, which is the same
                    // monitor that tryToConnect waits on.
                    synchronized (this) {
                        notifyAll();
                    }
                }
            };
            // connection is asynchronous: wait for the observer to be notified, unless the proxy,
            // which is marked before the observer hears, is already connected
            if (!this.proxy.connect(observer)) {
                synchronized (observer) {
                    boolean notWait = true;
                    while (notWait && !this.proxy.isConnected()) {
                        try {
                            observer.wait(10000);
                            notWait = false;
                        } catch (InterruptedException e) {
                            this.log.logException(logTag, "tryToConnect ", e, new Object[0]);
                        }
                    }
                }
            }
            // The answer is whatever the proxy reports now, so a wait that times out returns
            // false.
            result = this.proxy.isConnected();
        } else {
            this.log.error(logTag, "tryToConnect invalid parameter");
        }
        return result;
    }

    protected final void disconnect() {
        if (this.proxy != null) {
            this.proxy.disconnect();
            this.proxy = null;
        }
    }

    /**
     * The default returns null, so run skips onEnd; subclasses supply the actual work.
     */
    protected OperationResult runOperation() {
        return null;
    }

    @Override
    public void onEnd(OperationResult status) {
    }

    @Override
    public void run() {
        OperationResult result = runOperation();
        if (result != null) {
            onEnd(result);
        }
    }

    public final void dispatch() {
        this.nabManager.execute(this, this.resultHandler);
    }

    public final boolean hasResultHandler() {
        return this.resultHandler != null;
    }

    public final NabResultHandler getResultHandler() {
        return this.resultHandler;
    }

    /**
     * sendResult and notifyError both drop the outcome without error when no handler was given.
     */
    public final void sendResult(NabActions actions, Map<String, Object> extras) {
        if (this.resultHandler != null) {
            this.nabManager.getResultLauncher().postResult(this.resultHandler, actions, extras);
        }
    }

    public final void notifyError(NabException exception) {
        sendError(this.resultHandler, exception);
    }

    protected final void sendError(NabResultHandler resultHandler, NabException exception) {
        if (resultHandler != null) {
            this.nabManager.getResultLauncher().postFailure(resultHandler, exception);
        }
    }
}
