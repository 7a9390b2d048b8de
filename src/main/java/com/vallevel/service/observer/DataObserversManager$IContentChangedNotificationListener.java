package com.vallevel.service.observer;

import com.vallevel.service.BAbstractObserversManager;

/**
 * Listeners in DataObserversManager lists must implement this interface, because dispatch casts to
 * it.
 */
public interface DataObserversManager$IContentChangedNotificationListener extends BAbstractObserversManager.INotificationListener
{
	public void onContentChanged(DataObserversManager$NotificationContentChanged a_type);
}
