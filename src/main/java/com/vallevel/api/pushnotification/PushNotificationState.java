package com.vallevel.api.pushnotification;

/**
 * Stage of push-notification handling that a notification reports on.
 */
public enum PushNotificationState {
    PUSH_NOTIFICATION_PROCESSING,
    PUSH_NOTIFICATION_PARSING
}
