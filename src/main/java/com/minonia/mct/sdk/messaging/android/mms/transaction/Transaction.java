package com.minonia.mct.sdk.messaging.android.mms.transaction;

import android.content.Context;

/**
 * One MMS network transaction run by TransactionService; observers learn its final state.
 */
public abstract class Transaction extends Observable {

    protected final Context mContext;
    protected final int mServiceId;
    protected final TransactionState mTransactionState = new TransactionState();
    protected String mId;

    protected Transaction(Context context, int serviceId) {
        mContext = context;
        mServiceId = serviceId;
    }

    public final int getServiceId() {
        return mServiceId;
    }

    public final TransactionState getState() {
        return mTransactionState;
    }

    /** Same kind and same id (content location). */
    public boolean isDuplicate(Transaction other) {
        return other != null && getClass() == other.getClass() && mId != null && mId.equals(other.mId);
    }

    public abstract void process();
}
