package com.minonia.mct.sdk.messaging.android.mms.transaction;

import android.net.Uri;

/**
 * Status of a transaction (INITIALIZED, SUCCESS, FAILED) and the message it produced.
 */
public class TransactionState {

    public static final int INITIALIZED = 0;
    public static final int SUCCESS = 1;
    public static final int FAILED = 2;

    private Uri uri;
    private int status = INITIALIZED;

    public final synchronized int getStatus() {
        return status;
    }

    public final synchronized void setState(int status) {
        this.status = status;
    }

    public final synchronized Uri getUri() {
        return uri;
    }

    public final synchronized void setContentUri(Uri uri) {
        this.uri = uri;
    }
}
