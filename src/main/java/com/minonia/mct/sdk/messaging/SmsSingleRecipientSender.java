package com.minonia.mct.sdk.messaging;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.util.Log;

import com.minonia.mct.sdk.messaging.android.mms.MmsException;
import com.minonia.mct.sdk.messaging.receivers.SmsReceiver;

import java.util.ArrayList;

/**
 * Sends one SMS text to a single destination number, split into parts as needed.
 */
@SuppressLint("NewApi")
public class SmsSingleRecipientSender extends SmsMessageSender {
    private String mDest;
    private final boolean mRequestDeliveryReport;
    private Uri mMessageUri;
    private static android.net.Uri sCanonicalAddressUri = android.net.Uri.parse("content://mms-sms/canonical-address");

    public SmsSingleRecipientSender(Context context, String dest, String msgText,
            long threadId, boolean requestDeliveryReport, Uri messageUri) {
        super(context, null, msgText, threadId);
        mRequestDeliveryReport = requestDeliveryReport;
        mDest = dest;
        mMessageUri = messageUri;
    }

    @Override
    public final boolean sendMessage(long token) throws MmsException {
        // Check for null
        Log.v("SmsSingleRecipientSender", "sendMessage token: " + token);
        // A null body is rejected before it reaches the SMS manager.
        if (mMessageText == null) {
            throw new MmsException("Null message body or have multiple destinations.");
        }

        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> messages = null;
        messages = smsManager.divideMessage(mMessageText);

        // remove spaces and dashes from destination number
        mDest = PhoneNumberUtils.stripSeparators(mDest);

        int messageCount = messages.size();

        // An empty split result means there is nothing to send.
        if (messageCount == 0) {
            // Don't try to send an empty message.
            throw new MmsException("SmsMessageSender.sendMessage: divideMessage returned " +
                    "empty messages. Original message is \"" + mMessageText + "\"");
        }

        // The message must be in the outbox before sending; if the move fails nothing is sent.
        boolean moved = SmsMessageSender.moveMessageToFolder(mContext, mMessageUri,
                Telephony.Sms.MESSAGE_TYPE_OUTBOX, 0);
        if (!moved) {
            throw new MmsException("SmsMessageSender.sendMessage: couldn't move " +
                    "message to outbox: " + mMessageUri);
        }

        Log.v("SmsSingleRecipientSender", "sendMessage mDest: " + mDest + " mRequestDeliveryReport: " + mRequestDeliveryReport);
        ArrayList<PendingIntent> deliveryIntents =  new ArrayList<PendingIntent>(messageCount);
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messageCount);
        for (int i = 0; i < messageCount; i++) {
            // One null entry per part, so no delivery reports are requested even when
            // mRequestDeliveryReport is true.
            deliveryIntents.add(null);
            Intent sendIntent = new Intent("com.android.mms.transaction.MESSAGE_SENT",
                    mMessageUri, mContext, SmsReceiver.class);
            int requestCode = 0;
            // With three parts, parts 0 and 1 share request code 0 and part 2 uses code 1.
            if (i == messageCount - 1) {
                // Changing the requestCode so that a different pending intent
                // is created for the last fragment with
                // the "SendNextMsg" extra set to true.
                requestCode = 1;
                sendIntent.putExtra("SendNextMsg", true);
            }
            Log.v("SmsSingleRecipientSender", "sendMessage sendIntent: " + sendIntent);
            PendingIntent intent = PendingIntent.getBroadcast(mContext,
                            requestCode, sendIntent, 0);
            sentIntents.add(intent);
        }
        try {
            smsManager.sendMultipartTextMessage(mDest, mServiceCenter, messages,
                    sentIntents, deliveryIntents);
        } catch (Exception ex) {
            Log.e("SmsSingleRecipientSender", "SmsMessageSender.sendMessage: caught", ex);
            // Any send failure is rethrown as MmsException while the message stays in the outbox.
            throw new MmsException("SmsMessageSender.sendMessage: caught " + ex +
                    " from SmsManager.sendTextMessage()");
        }

        Log.d("SmsSingleRecipientSender", "[SmsSingleRecipientSender] sendMessage: address=" + mDest + ", threadId=" + mThreadId + ", uri=" + mMessageUri +
                ", msgs.count=" + messageCount);
        // Always returns false once the parts are handed to the SMS manager.
        return false;
    }

}
