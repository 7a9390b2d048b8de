package com.minonia.syncdrive.android.nab.api;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;

import java.util.Map;

/**
 * The NAB service: connection to the core services, account login and logout, SIM import and
 * access to the synchronization, remote-access and push-notification parts.
 */
public interface NabServiceApi {
    void connect(IOperationObserver observer) throws NabException;

    void disconnect();

    RemoteAccessApi getRemoteAccess();

    SynchronizationApi getSynchronization();

    PushNotificationApi getPushNotification();

    OperationResult login(Map<String, Object> params, IOperationObserver observer) throws NabException;

    void logout(Map<String, Object> params, IOperationObserver observer) throws NabException;

    void importSim(Map<String, Object> params, IContactsImportProgressListener progress, IOperationObserver observer);

    void setAccountFilePath(String path) throws NabException;
}
