package com.vallevel.service.pushnotification.parameters;

/**
 * Commands that a GCM push carries; the push gives the ordinal of the command.
 */
public enum GcmPushCommand {
    SEND_MESSAGE,
    CALL_LOG_RECEIVED,
    MESSAGE_RECEIVED,
    MESSAGE_SENT,
    REFRESH_DEVICE_INFO,
    REFRESH_CALL_LOG,
    REFRESH_MESSAGES,
    CALL
}
