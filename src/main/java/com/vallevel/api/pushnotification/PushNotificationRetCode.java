package com.vallevel.api.pushnotification;

/**
 * Result of handling a push notification.
 */
public enum PushNotificationRetCode {
    NO_ERROR
}
