package com.minonia.mct.sdk.messaging.services;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.minonia.mct.sdk.messaging.android.mms.transaction.NotificationTransaction;
import com.minonia.mct.sdk.messaging.android.mms.transaction.Transaction;
import com.minonia.mct.sdk.messaging.android.mms.transaction.TransactionBundle;

import java.io.IOException;

@SuppressLint("HandlerLeak")
final class TransactionService$ServiceHandler extends Handler {
    final TransactionService service;

    public TransactionService$ServiceHandler(TransactionService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                int serviceId = msg.arg1;
                Transaction transaction = null;
                try {
                    TransactionBundle args = (TransactionBundle) msg.obj;
                    switch (args.getTransactionType()) {
                        case 0: // notification transaction
                            String contentLocation = args.getContentLocation();
                            if (contentLocation != null) {
                                transaction = new NotificationTransaction(this.service, serviceId, contentLocation);
                            }
                            break;
                        default:
                            return;
                    }

                    processTransaction(transaction);
                } catch (Exception e) {
                    if (transaction != null) {
                        try {
                            // Stop observing the failed transaction and drop it from the pending list.
                            transaction.removeObserver(service);

                            if (service.pendingTransactions.contains(transaction)) {
                                synchronized (service.pendingTransactions) {
                                    service.pendingTransactions.remove(transaction);
                                }
                            }
                        } catch (Exception ex) {
                        } finally {
                            transaction = null;
                        }
                    }
                } finally {
                    // A transaction that is being processed stops the service itself once it completes.
                    if (transaction == null) {
                        service.stopSelf(serviceId);
                    }
                }
                break;
            }
            case 5:
                service.startTransaction((Intent) msg.obj, msg.arg1);
                break;
            case 100:
                getLooper().quit();
                break;
            default:
                break;
        }
    }

    /**
     * Internal method to begin processing a transaction.
     *
     * @param transaction the transaction.
     * @throws java.io.IOException if processing the transaction fails.
     */
    private boolean processTransaction(Transaction transaction)
            throws IOException {
        // Skip transactions that are already running or pending.
        synchronized (service.pendingTransactions) {
            for (Transaction t : service.runningTransactions) {
                if (t.isDuplicate(transaction)) {
                    return true;
                }
            }

            for (Transaction t : service.pendingTransactions) {
                if (t.isDuplicate(transaction)) {
                    return true;
                }
            }

            service.pendingTransactions.add(transaction);
        }

        sendMessageDelayed(obtainMessage(3), 30000L);

        transaction.addObserver(service);
        transaction.process();
        return true;
    }
}
