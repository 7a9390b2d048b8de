package com.minonia.syncdrive.android.nab.api;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;

import java.util.List;
import java.util.Map;

/**
 * Contact synchronization of the NAB.
 */
public interface SynchronizationApi {
    OperationResult initiateSyncNow(Map<String, Object> syncContext, ISyncProgressListener syncProgressListener,
            IOperationObserver observer) throws NabException;

    void cancelOngoingSyncOp() throws NabException;

    List<NabAccount> getSyncAccounts() throws NabException;

    OperationResult setSyncAccounts(List<NabAccount> nabAccounts, IOperationObserver observer) throws NabException;

    void retrieveSyncInformations(IOperationObserver observer, boolean storage) throws NabException;

    void setNetWork(boolean wifiOnly) throws NabException;

    void setAutoSync(boolean autoSync, IOperationObserver observer) throws NabException;

    boolean isAutoSyncEnabled() throws NabException;

    boolean isSyncing() throws NabException;

    boolean tryToConnect();

    void setAllowRoaming(boolean allowRoaming) throws NabException;
}
