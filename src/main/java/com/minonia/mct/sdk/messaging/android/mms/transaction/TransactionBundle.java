package com.minonia.mct.sdk.messaging.android.mms.transaction;

import android.os.Bundle;

/**
 * The extras of a transaction request: its type (0: notification) and the message's content
 * location.
 */
public class TransactionBundle {

    private final Bundle bundle;

    public TransactionBundle(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public final int getTransactionType() {
        return bundle.getInt("type", 0);
    }

    public final String getContentLocation() {
        return bundle.getString("uri");
    }

    public final Bundle getBundle() {
        return bundle;
    }
}
