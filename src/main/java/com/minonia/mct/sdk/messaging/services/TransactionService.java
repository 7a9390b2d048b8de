/*
 * Runs MMS transactions for the service's start requests on a dedicated handler thread.
 * onStartCommand posts message 5. Message 5 wraps the intent extras in a TransactionBundle and
 * posts message 1. Message 1 builds a NotificationTransaction, skips duplicates, records it as
 * pending, registers the service as its observer and calls process. When the transaction reports
 * back, update removes it from the pending list, broadcasts a completion intent with its state,
 * shows a notification on success and stops that start id. Both transaction lists are guarded by
 * the pendingTransactions monitor.
 */
package com.minonia.mct.sdk.messaging.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.minonia.mct.sdk.MCTBroadcastManager;
import com.minonia.mct.sdk.messaging.MessagingNotification;
import com.minonia.mct.sdk.messaging.android.mms.transaction.NotificationTransaction;
import com.minonia.mct.sdk.messaging.android.mms.transaction.Observable;
import com.minonia.mct.sdk.messaging.android.mms.transaction.Observer;
import com.minonia.mct.sdk.messaging.android.mms.transaction.Transaction;
import com.minonia.mct.sdk.messaging.android.mms.transaction.TransactionBundle;
import com.minonia.mct.sdk.messaging.android.mms.transaction.TransactionState;

import java.io.IOException;
import java.util.ArrayList;

public class TransactionService extends Service implements Observer {
    /**
     * This list's monitor also guards runningTransactions whenever both lists are read together.
     */
    final ArrayList<Transaction> pendingTransactions = new ArrayList<Transaction>();
    final ArrayList<Transaction> runningTransactions = new ArrayList<Transaction>();
    private ServiceHandler handler;
    private Looper looper;
    private MessagingNotification notification;

    @Override
    public void onCreate() {
        super.onCreate();
        notification = new MessagingNotification(getApplicationContext());
        HandlerThread thread = new HandlerThread("TransactionService");
        thread.start();
        looper = thread.getLooper();
        handler = new ServiceHandler(this, looper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a restart, posts nothing, so that start id is never stopped here.
        if (intent != null) {
            // Message 5: start a transaction from the intent.
            Message msg = handler.obtainMessage(5);
            msg.arg1 = startId;
            msg.obj = intent;
            handler.sendMessage(msg);
        }

        return START_NOT_STICKY;
    }

    public final void startTransaction(Intent intent, int serviceId) {
        // The extras are captured into a bundle, and the transaction type and content location are
        // read from it later on the handler thread.
        TransactionBundle args = new TransactionBundle(intent.getExtras());

        // Message 1: process the transaction described by the bundle.
        Message msg = handler.obtainMessage(1);
        msg.arg1 = serviceId;
        msg.obj = args;
        handler.sendMessage(msg);
    }

    @Override
    public void onDestroy() {
        if (!runningTransactions.isEmpty()) {
        }
        // Message 100: quit the handler thread.
        handler.sendEmptyMessage(100);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Handle status change of Transaction (The Observable).
     */
    @Override
    public final void update(Observable observable) {
        // The observable must be a Transaction, because the service registers itself only on
        // transactions in processTransaction.
        Transaction transaction = (Transaction) observable;
        int serviceId = transaction.getServiceId();

        try {
            synchronized (pendingTransactions) {
                pendingTransactions.remove(transaction);
                int count = runningTransactions.size();
            }

            Intent intent = new Intent("android.intent.action.TRANSACTION_COMPLETED_ACTION");
            TransactionState state = transaction.getState();
            int stateStatus = state.getStatus();
            intent.putExtra("state", stateStatus);
            // Only status 1 adds the URI and shows a new-message notification. Other statuses
            // broadcast just the state value.
            switch (stateStatus) {
                case 1: // success
                    intent.putExtra("uri", state.getUri());
                    notification.showNewMessageNotification(state.getUri());
                    break;
            }
            MCTBroadcastManager.getInstance(this).sendBroadcast(intent);
        } finally {
            // The finally block detaches the observer and stops the start id even if the broadcast
            // or the notification throws.
            transaction.removeObserver(this);
            stopSelf(serviceId);
        }
    }

    @SuppressLint("HandlerLeak")
    static final class ServiceHandler extends Handler {
        final TransactionService service;

        public ServiceHandler(TransactionService service, Looper looper) {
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
                        // Only type 0 is handled. Returning for any other type still runs the
                        // outer finally, which stops the start id because transaction is still
                        // null.
                        switch (args.getTransactionType()) {
                            case 0: // notification transaction
                                String contentLocation = args.getContentLocation();
                                // A null content location leaves transaction null.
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
                    // Message 5 turns into message 1, so the bundle is built and processed on this
                    // handler thread, in queue order.
                    service.startTransaction((Intent) msg.obj, msg.arg1);
                    break;
                case 100:
                    // Ends the background thread after onDestroy, once earlier messages have been
                    // handled.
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
                // A duplicate returns true without being added or observed. transaction stays
                // non-null in handleMessage, so its finally does not stop this start id.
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

                // The transaction is added under the lock before process runs, so update can
                // always find it and remove it.
                service.pendingTransactions.add(transaction);
            }

            sendMessageDelayed(obtainMessage(3), 30000L);

            // The observer is registered before process, so the completion callback reaches
            // update, which stops the start id.
            transaction.addObserver(service);
            transaction.process();
            return true;
        }
    }
}
