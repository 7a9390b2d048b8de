package com.vallevel.service.pushnotification;

/**
 * Passed to dispatchNotification but not used there to pick listeners.
 */
public enum PushNotificationManager$PushNotificationTransport
{
	OMA_SAN, // 0
	VOX_SAN, // 1
	GCM, // 2
	MMS, // 3
}
