package com.vallevel.service.pushnotification.parameters;

/**
 * A message command received by GCM with the fields that each command fills.
 */
public class MessageParameters {
    public GcmPushCommand command;
    public long timestamp;
    public String title;
    public String message;
    public String action;
    public String link;
    public long expiry;
    public int flags;
}
