package com.vallevel.api.pushnotification;

import java.util.Map;

/**
 * The interface that must implement a class which wants to be a PushNotificationObserver.
 * 
 * 
 */
public interface PushNotificationObserver
{
    /**
     * State of PushNotification has changed and that's must be notified to the registered observers.
     * 
     * @param a_State The PushNotificationState of the push.
     * @param a_Data The data associated to the push notification and depend on the command.
     */
    void onStateChanged( PushNotificationState a_State, Map<PushNotificationStateKey, Object> a_Data );
}
