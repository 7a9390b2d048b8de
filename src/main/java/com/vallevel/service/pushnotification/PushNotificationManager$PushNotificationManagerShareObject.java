package com.vallevel.service.pushnotification;

import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractObserversManager;

public class PushNotificationManager$PushNotificationManagerShareObject extends BAbstractObserversManager.BObserversManagerShareObject {

	final PushNotificationManager pushNotificationManager;

	/**
	 * The manager is kept in a field so that initGCM can reach it without a cast.
	 */
	public PushNotificationManager$PushNotificationManagerShareObject(PushNotificationManager a_observersManager, String a_bouchonId, Object a_bouchonApi) {
		super(a_observersManager, a_bouchonId, a_bouchonApi);
		pushNotificationManager = a_observersManager;
	}

	/* Register a listener for an specified notification announced in push notification. */
	public final void addListener(final PushNotificationManager$PushNotificationCommand a_command, final BAbstractObserversManager.INotificationListener a_listener)
	{
		// Keyed by ordinal to match the map built in PushNotificationManager.onCreate.
		super.registerListener(a_command.ordinal(), a_listener);
	}

	/* Unregister a listener for an specified notification announced in push notification. */
	public final void removeListener(final PushNotificationManager$PushNotificationCommand a_command, final BAbstractObserversManager.INotificationListener a_listener)
	{
		super.unregisterListener(a_command.ordinal(), a_listener);
	}

	/* Retrieve GCM. */
	public final void initGcm()
	{
		if (PushNotificationManager.LOCAL_DEBUG) Log.d(CoreConfig.logTag, "PushNotificationManager - initGCM");
		pushNotificationManager.initGcm();
	}
}
