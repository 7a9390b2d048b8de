package com.minonia.mct.sdk.messaging.services;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.minonia.mct.sdk.messaging.android.telephony.SmsMessage;
import com.minonia.mct.sdk.messaging.receivers.SmsReceiver;

@SuppressLint("HandlerLeak")
final class SmsReceiverService$ServiceHandler extends Handler {
    final SmsReceiverService service;

    public SmsReceiverService$ServiceHandler(SmsReceiverService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg) {
        int serviceId = msg.arg1;

        Intent intent = (Intent) msg.obj;
        if (intent != null) {
            String action = intent.getAction();
            int error = intent.getIntExtra("errorCode", 0);
            if ("android.provider.Telephony.SMS_DELIVER".equals(action)) {
                Object[] contentPdus = (Object[]) intent.getSerializableExtra("pdus");
                String format = intent.getStringExtra("format");

                SmsMessage[] msgs = new SmsMessage[contentPdus.length];
                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) contentPdus[i], format);
                }

                String intentFormat = intent.getStringExtra("format");
                SmsMessage sms = msgs[0];
                if (sms.getMessageClass() == SmsMessage.MessageClass.CLASS_0) {
                    // Class 0 messages are shown directly to the user.
                    Intent newIntent = new Intent(service.displayAction).putExtra("pdu",
                            sms.base.getUserData()).putExtra("format",
                            intentFormat).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    service.startActivity(newIntent);
                } else if (sms.base.isReplace()) {
                    service.storeInboxMessage(service, msgs, error);
                } else {
                    service.insertNewMessage(service, msgs, error);
                }
            } else if ("com.android.mms.transaction.SEND_MESSAGE".endsWith(action)) {
                if (!service.queueSent) {
                    service.sendQueuedMessages();
                }
            }
        }

        // The receiver stops the service and releases its wake lock.
        SmsReceiver.releaseWakeLock(service, serviceId);
    }
}
