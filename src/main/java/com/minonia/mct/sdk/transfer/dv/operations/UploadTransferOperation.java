/*
 * Uploads one file by handing each attempt to a CreateSingleFileOperation, kept in createOperation
 * so that cancel and toFile reach the attempt that ran last.
 */
package com.minonia.mct.sdk.transfer.dv.operations;



import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.transfer.File;
import com.minonia.mct.sdk.transfer.dv.DvApi;
import com.minonia.mct.sdk.transfer.dv.DvConfiguration;
import com.minonia.util.Log;

public class UploadTransferOperation extends TransferOperation {

    public UploadTransferOperation(Log log, DvConfiguration configuration, CloudAuthHelper authHelper, DvApi api){
        super(log, configuration, authHelper, api);
    }

    @Override
    public final void cancel() {
        if (createOperation != null) {
            createOperation.cancel();
        }
    }

    @Override
    protected final Object doTransfer(File file, RemoteStorageManager.TransferCallback callback) throws RemoteStorageManager.RemoteStorageManagerException, AuthenticationException {
        // A new operation is created for each attempt, so the retry in transferFile replaces the
        // one from the failed attempt.
        createOperation = new CreateSingleFileOperation(file, callback, log, this.configuration, this.authHelper, this.api);
        Object object = createOperation.perform();
        if (callback != null) {
            callback.onStart();
        }
        return object;
    }

    @Override
    protected final File toFile(Object obj) {
        // Depends on doTransfer having run first; the same operation's createResult builds the
        // File from the response.
        return createOperation.createResult(obj);
    }

    CreateFileOperation createOperation;
}
