package com.vallevel.service.pushnotification;

import com.vallevel.service.BAbstractObserversManager;

/**
 * Callback type for push notification listeners; dispatchNotification casts every registered
 * listener to it.
 */
public interface PushNotificationManager$IPushNotificationListener extends BAbstractObserversManager.INotificationListener
{
	void onPushNotification(PushNotificationManager$PushNotificationCommand a_command, Object a_compatibility);
}
