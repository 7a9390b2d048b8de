package com.vallevel.api.pushnotification;

/**
 * Command carried by a push notification.
 */
public enum PushNotificationCmd {
    INIT_GCM,
    SYNC
}
