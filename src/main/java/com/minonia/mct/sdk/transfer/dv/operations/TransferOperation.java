/*
 * Base for file transfers that wraps a subclass's doTransfer with authentication, one retry and
 * callback reporting. transferFile authenticates and runs doTransfer with running set. On an
 * AuthenticationException it re-authenticates with true and tries once more. A null response or a
 * failed retry is reported through onError and a thrown RemoteStorageManagerException; on success
 * the subclass's toFile converts the response and onStart is called.
 */
package com.minonia.mct.sdk.transfer.dv.operations;



import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.ProgressInfo;
import com.minonia.mct.sdk.transfer.dv.DvApi;
import com.minonia.mct.sdk.transfer.dv.DvConfiguration;
import com.minonia.util.Log;

import java.lang.ref.WeakReference;

public abstract class TransferOperation {
    protected final Log log;
    protected final DvConfiguration configuration;
    protected final CloudAuthHelper authHelper;
    protected final DvApi api;

    protected ProgressInfo progress = new ProgressInfo();

    /**
     * Volatile so other threads see whether a transfer is in progress; the finally block resets it
     * even when doTransfer throws.
     */
    protected volatile boolean running = false;
    protected WeakReference<RemoteStorageManager.TransferCallback> callbackRef = null;

    public TransferOperation(Log log, DvConfiguration configuration, CloudAuthHelper authHelper, DvApi api){
        this.log = log;
        this.configuration = configuration;
        this.authHelper = authHelper;
        this.api = api;
    }

    public final File transferFile(File file, RemoteStorageManager.TransferCallback prgListener) throws RemoteStorageManager.RemoteStorageManagerException {
        log.debug("TransferOperation", "transferFile(%s, ...)", file);
        if(prgListener != null){
            // Only a weak reference is kept, so holding the operation does not keep the listener
            // alive.
            callbackRef = new WeakReference<RemoteStorageManager.TransferCallback>(prgListener);
        }
        else{
            callbackRef = null;
        }
        authHelper.authenticate(false);
        Object response= null;
        boolean success = false;
        running = true;
        try {
            response = doTransfer(file, prgListener);
            // success needs a non-null response, so a subclass signals failure by returning null.
            success = response != null;
        } catch (AuthenticationException ex) {
            authHelper.authenticate(true);
            try {
                response = doTransfer(file, prgListener);
                success = response != null;
            } catch (Exception ex2) {
                // the retry failed as well; reported below
            }
        } finally {
            running = false;
        }

        if(!success){
            log.debug("TransferOperation", "Could not transfer file");
            RemoteStorageManager.RemoteStorageManagerException ex = new RemoteStorageManager.RemoteStorageManagerException("Could not transfer file");
            if(prgListener != null){
                prgListener.onError(ex);
            }
            throw ex;
        }
        else{
            File result = toFile(response);
            log.debug("TransferOperation", "Successful transfer");
            if(prgListener != null){
                prgListener.onStart();
            }
            return result;
        }
    }

    protected abstract File toFile(Object response);

    protected abstract Object doTransfer(File file, RemoteStorageManager.TransferCallback prgListener) throws RemoteStorageManager.RemoteStorageManagerException, AuthenticationException;

    public abstract void cancel();
}
