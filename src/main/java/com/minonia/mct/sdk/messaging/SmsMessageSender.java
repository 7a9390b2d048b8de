package com.minonia.mct.sdk.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony.Sms;

import com.minonia.mct.sdk.messaging.android.mms.MmsException;
import com.minonia.mct.sdk.messaging.db.SqliteWrapper;

/**
 * Base of the SMS senders: the text, its destinations and thread, and the helpers that move a
 * stored message between the SMS folders.
 */
public abstract class SmsMessageSender {

    protected final Context mContext;
    protected final String[] mDests;
    protected final String mMessageText;
    protected final long mThreadId;
    /** SMS service centre; null uses the default one. */
    protected String mServiceCenter;

    public SmsMessageSender(Context context, String[] dests, String msgText, long threadId) {
        mContext = context;
        mDests = dests;
        mMessageText = msgText;
        mThreadId = threadId;
    }

    public abstract boolean sendMessage(long token) throws MmsException;

    /** Sets the message's type (folder) and error code; true when one row changed. */
    public static boolean moveMessageToFolder(Context context, Uri uri, int folder, int error) {
        if (uri == null) {
            return false;
        }
        ContentValues values = new ContentValues(3);
        values.put(Sms.TYPE, folder);
        if (folder == Sms.MESSAGE_TYPE_FAILED) {
            values.put(Sms.READ, 0);
        } else if (folder == Sms.MESSAGE_TYPE_OUTBOX || folder == Sms.MESSAGE_TYPE_SENT) {
            values.put(Sms.READ, 1);
        }
        values.put(Sms.ERROR_CODE, error);
        return 1 == SqliteWrapper.update(context, context.getContentResolver(), uri, values, null, null);
    }

    public static void markMessageError(Context context, Uri uri, int folder, int error) {
        moveMessageToFolder(context, uri, folder, error);
    }
}
