package com.minonia.mct.sdk.messaging.android.internal.telephony;

import android.content.Context;
import android.provider.Telephony;

import java.util.Set;

/**
 * The fields of a received SMS PDU, read from the platform's android.telephony.SmsMessage.
 */
public class SmsMessageBase {

    private final android.telephony.SmsMessage message;

    public SmsMessageBase(android.telephony.SmsMessage message) {
        this.message = message;
    }

    public static long getOrCreateThreadId(Context context, Set<String> recipients) {
        return Telephony.Threads.getOrCreateThreadId(context, recipients);
    }

    public final byte[] getUserData() {
        return message.getUserData();
    }

    public final boolean isReplyPathPresent() {
        return message.isReplyPathPresent();
    }

    public final boolean isReplace() {
        return message.isReplace();
    }

    public final String getDisplayMessageBody() {
        return message.getDisplayMessageBody();
    }

    public final String getOriginatingAddress() {
        return message.getOriginatingAddress();
    }

    public final String getDisplayOriginatingAddress() {
        return message.getDisplayOriginatingAddress();
    }

    public final int getProtocolIdentifier() {
        return message.getProtocolIdentifier();
    }

    public final long getTimestampMillis() {
        return message.getTimestampMillis();
    }

    /** The pseudo-subject of the message, never null. */
    public final String getSubject() {
        String subject = message.getPseudoSubject();
        return subject == null ? "" : subject;
    }

    public final boolean isStatusReport() {
        return message.isStatusReportMessage();
    }

    public final String getServiceCenter() {
        return message.getServiceCenterAddress();
    }
}
