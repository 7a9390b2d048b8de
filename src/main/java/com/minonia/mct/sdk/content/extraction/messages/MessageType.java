/*
 * Enumerates the message categories, each of which prints as its lowercase tag through toString,
 * e.g. SMS gives "sms".
 */
package com.minonia.mct.sdk.content.extraction.messages;

public enum MessageType {
    CALL("call"),
    MMS("mms"),
    SMS("sms"),
    SETTINGS("settings");


    private final String mType;

    MessageType(String type) {
        this.mType = type;
    }

    @Override
    public final String toString() {
        return this.mType;
    }

}
