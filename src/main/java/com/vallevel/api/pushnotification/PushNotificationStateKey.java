package com.vallevel.api.pushnotification;

/**
 * Keys of the details map that comes with a PushNotificationState.
 */
public enum PushNotificationStateKey {
    ERROR_CODE,
    CMD
}
