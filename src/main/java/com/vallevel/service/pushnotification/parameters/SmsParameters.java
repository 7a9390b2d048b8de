package com.vallevel.service.pushnotification.parameters;

/**
 * A text push message (SMS or GCM message body) handed to the listeners.
 */
public class SmsParameters {
    public String body;
}
