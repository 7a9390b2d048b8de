package com.minonia.mct.sdk.messaging.android.telephony;

import com.minonia.mct.sdk.messaging.android.internal.telephony.SmsMessageBase;

/**
 * A received SMS: the platform message decoded from one PDU, with its fields in base.
 */
public class SmsMessage {

    public enum MessageClass {
        UNKNOWN, CLASS_0, CLASS_1, CLASS_2, CLASS_3
    }

    private final android.telephony.SmsMessage platformMessage;
    public final SmsMessageBase base;

    private SmsMessage(android.telephony.SmsMessage platformMessage) {
        this.platformMessage = platformMessage;
        this.base = platformMessage == null ? null : new SmsMessageBase(platformMessage);
    }

    /** Decodes a PDU in the given format ("3gpp" or "3gpp2"). */
    public static SmsMessage createFromPdu(byte[] pdu, String format) {
        return new SmsMessage(android.telephony.SmsMessage.createFromPdu(pdu, format));
    }

    public final MessageClass getMessageClass() {
        if (platformMessage == null || platformMessage.getMessageClass() == null) {
            return MessageClass.UNKNOWN;
        }
        return MessageClass.valueOf(platformMessage.getMessageClass().name());
    }
}
