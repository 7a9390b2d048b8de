package com.minonia.syncdrive.android.nab.api;

import com.bridato.syncdrive.android.model.nab.exceptions.NabException;

/**
 * Server-side data of the NAB account: push token, remote accounts and contact activity.
 */
public interface RemoteAccessApi {
    void setPushToken(String token, IOperationObserver observer) throws NabException;

    void getRemoteAccounts(IOperationObserver observer) throws NabException;

    void refreshActivity(IOperationObserver observer) throws NabException;
}
