/*
 * Callback through which a contact insert reports that it finished or failed.
 */
package com.minonia.mct.sdk.contacts;

public interface ContactOperations$ContactsRestoreCallback {

    void onComplete();

    void onError(Exception e);
}
