package com.vallevel.api.pushnotification;

/**
 * This is the PushNotification interface which allows to observe push notification events.
 * 
 */
public interface PushNotification
{
    /**
     * Registers a PushNotificationObserver to be notified about push notification state changes.
     * 
     * @param a_Observer The PushNotificationObserver.
     * @throws PushNotificationException generated exception in case of error.
     */
    public void registerObserver( PushNotificationObserver a_Observer )
        throws PushNotificationException;

    /**
     * Unregisters a PushNotificationObserver.
     * 
     * @param a_Observer The PushNotificationObserver.
     * @throws PushNotificationException generated exception in case of error.
     */
    public void unregisterObserver( PushNotificationObserver a_Observer )
        throws PushNotificationException;
}
