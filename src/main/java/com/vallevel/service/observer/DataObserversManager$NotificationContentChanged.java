package com.vallevel.service.observer;

/**
 * Ordinals are used as map keys, so reordering the values changes the keys.
 */
public enum DataObserversManager$NotificationContentChanged
{
	CONTACT, EVENT, SMS, CALLLOG, MEDIA, SYNC_ACCOUNT, MMS  
}
