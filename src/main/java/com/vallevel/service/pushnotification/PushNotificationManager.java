/*
 * Manages push notification observers and per-command listeners for the service layer, keyed by
 * PushNotificationCommand ordinals. onCreate builds one listener list per command and a share
 * object through which other components add or remove listeners and request GCM setup. A login
 * result from the user directory calls initGcm, which sends COMMAND_INIT_GCM through
 * DeviceServiceApi under this manager's NAME. onNewCommand broadcasts a parsing state for the two
 * known commands and passes every intent to the observers. dispatchNotification runs on a new
 * thread and notifies each listener registered under the command; onDestroy empties and drops the
 * lists, so later dispatches reach no one.
 */
package com.vallevel.service.pushnotification;

import android.content.Intent;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractObserversManager;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.ShareObject;
import com.vallevel.service.userdirectory.IUserDirectoryListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushNotificationManager extends BAbstractObserversManager
		implements IUserDirectoryListener
{
	public static final String NAME = "PushNotificationManager";

	public static final String PUSH_NOTIFICATION_SHARE_OBJECT = "PushNotificationManagerShareObject";

	/**
	 * Values carried in PARAM_STATE: 0 is sent when onNewCommand recognises a command, 1 once per
	 * listener in dispatchNotification.
	 */
	public static final int PUSH_PROCESSING_STATE = 1;
	public static final int PUSH_PARSING_STATE = 0;
	public static final int NO_ERROR = 0;

	public static final String PARAM_STATE = "pushnotification_state";
	public static final String PARAM_VERB_EVENT = "pushnotification_verb";
	public static final String PARAM_CMD = "pushnotification_cmd";
	public static final String PARAM_RET_CODE = "pushnotification_retcode";
	public static final String VERB_EVENT = "verb_event_push_notification";

	private static final String TAG = "PushNotificationManager - ";
	protected static final boolean LOCAL_DEBUG = false;

	/**
	 * The two command strings are joined differently: "pushnotification_cmd.INIT_GCM" versus
	 * "pushnotification_cmd_RECEIVE_DATA"; senders must use these exact values to match in
	 * onNewCommand.
	 */
	static public final String COMMAND_INIT_GCM = PARAM_CMD + ".INIT_GCM";
	static public final String COMMAND_RECEIVE_DATA = PARAM_CMD + "_RECEIVE_DATA";
	static public final String COMMAND_MMS = "cmd.MMS_RECEIVED";
	static public final String COMMAND_WAP_PUSH = "cmd.WAP_PUSH_RECEIVED";
	static public final String COMMAND_SMS = "cmd.SMS_RECEIVED";

	@Override
	public void onCreate(final IServiceManager a_serviceManager, final ServiceParserConfig.TServiceParameters a_parameters, final Map<String, ShareObject> a_commonShareObjects)
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, "PushNotificationManager - onCreate");
		super.onCreate(a_serviceManager, a_parameters, a_commonShareObjects);
		_observersManagerShareObject = new PushNotificationManagerShareObject(this, PUSH_NOTIFICATION_SHARE_OBJECT, this);
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, "PushNotificationManager - createListenersList");
		// The map is concurrent, but each list stored in it is a plain ArrayList.
		_listeners = new ConcurrentHashMap<Integer, ArrayList<BAbstractObserversManager.INotificationListener>>();
		// Create list for each command.
		for (PushNotificationCommand cmd : PushNotificationCommand.values())
		{
			if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, "PushNotificationManager - createListenersList - Create list of listeners for command=" + cmd.toString());
			// An empty list is created for every command up front, so dispatchNotification finds a
			// list for any command while the manager is alive.
			_listeners.put(cmd.ordinal(), new ArrayList<BAbstractObserversManager.INotificationListener>());
		}
	}

	/* Execute intent. */
	@Override
	public void onNewCommand(final Intent a_intent)
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, "PushNotificationManager - onNewCommand");

		// Commands are ignored entirely until the inherited observer map exists.
		if (_observers != null)
		{
			if (a_intent != null)
			{
				String command = a_intent.getStringExtra("com.vallevel.service.command");
				if (command.equals(COMMAND_INIT_GCM))
				{
					// Only these two commands produce a parsing-state broadcast; any other command
					// is just forwarded to the observers below.
					sendStateBroadcast(PushNotificationCommand.SET_GCM_TOKEN, PUSH_PARSING_STATE, NO_ERROR);
				}
				else if (command.equals(COMMAND_RECEIVE_DATA))
				{
					sendStateBroadcast(PushNotificationCommand.MESSAGE_DATA, PUSH_PARSING_STATE, NO_ERROR);
				}
			}
			// Each non-null observer receives the intent, even when the intent itself is null.
			for (BAbstractObserversManager.INotificationObserver observer : _observers.values())
			{
				if (observer != null)
				{
					observer.onNewCommand(a_intent);
				}
			}
		}
	}

	@Override
	public boolean backGroundRequired()
	{
		return false;
	}

	public final void dispatchNotification(final PushNotificationCommand a_command, final PushNotificationTransport a_transport, final Object a_compatibility)
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, "PushNotificationManager - onPushNotification - command=" + a_command);

		// Launch the commands in a separate thread to not block the caller.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// _listeners is null after onDestroy, so a dispatch after destroy does nothing.
				if (_listeners != null)
				{
					ArrayList<BAbstractObserversManager.INotificationListener> list = _listeners.get(a_command.ordinal());
					if (list != null)
					{
						for (BAbstractObserversManager.INotificationListener listener : list)
						{
							if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, "PushNotificationManager - onPushNotification - Send notification to listener " + listener.getClass().getName());
							// Dispatch the broadcast.
							sendStateBroadcast(a_command, PUSH_PROCESSING_STATE, NO_ERROR);
							// Dispatch the listener command.
							((IPushNotificationListener) listener).onPushNotification(a_command, a_compatibility);
						}
					}
				}
			}
		}).start();
	}

	@Override
	public final void onUserDirectoryResult(final String a_command, final int a_retCode, final String a_responseValues)
	{
		if (a_command != null)
		{
			if (CoreConfig.DEBUG)
				Log.d(CoreConfig.logTag, "PushNotificationManager - onCommand: command=" + a_command + " retcode=" + a_retCode + " response=" + a_responseValues);
			// Directory server signed in
			if (a_command.compareToIgnoreCase("service.user.command.login") == 0)
			{
				initGcm();
			}
		}
		else
		{
			Log.e(CoreConfig.logTag, "PushNotificationManager - onCommand: invalid command");
		}
	}

	@Override
	public void onDestroy()
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, "PushNotificationManager - onDestroy");
		super.onDestroy();
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, "PushNotificationManager - destroyListenersList");
		if (_listeners != null)
		{
			for (PushNotificationCommand cmd : PushNotificationCommand.values())
			{
				ArrayList<BAbstractObserversManager.INotificationListener> list = _listeners.get(cmd.ordinal());
				if (list != null)
				{
					Iterator<BAbstractObserversManager.INotificationListener> it = list.iterator();
					while (it.hasNext())
					{
						BAbstractObserversManager.INotificationListener listener = it.next();
						if (listener != null)
						{
							if (LOCAL_DEBUG)
								Log.d(CoreConfig.logTag, "PushNotificationManager - destroyListenersList: removing listener=" + listener + " from command=" + cmd);
							// Removing through the iterator empties the list without
							// ConcurrentModificationException; null entries are skipped but the
							// whole list is dropped from the map next.
							it.remove();
						}
					}
				}
				_listeners.remove(cmd.ordinal());
			}
			// From here on dispatchNotification and the onDestroy loop both see null and do
			// nothing.
			_listeners = null;
		}
	}

	public final void initGcm()
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, "PushNotificationManager - initGCMEx");
		// The command sent here is the COMMAND_INIT_GCM value that onNewCommand compares against.
		DeviceServiceApi.sendCommand(_context, NAME, COMMAND_INIT_GCM);
	}

	private void sendStateBroadcast(final PushNotificationCommand a_commandState, final int a_urlEventState, final int a_errorcode)
	{
		// The enum is Serializable, so PARAM_CMD carries the command as a Serializable extra,
		// while state and return code are int extras.
		Intent startIntent = new Intent("send_api_event").putExtra("ApiLauncherClass", _apiLauncherClass).putExtra(PARAM_VERB_EVENT, VERB_EVENT)
				.putExtra(PARAM_STATE, a_urlEventState).putExtra(PARAM_CMD, a_commandState).putExtra(PARAM_RET_CODE, a_errorcode);
		DeviceServiceApi.sendBroadcast(_context, startIntent.getAction(), startIntent);
	}

	public interface IPushNotificationListener extends BAbstractObserversManager.INotificationListener
	{
		void onPushNotification(PushNotificationCommand a_command, Object a_compatibility);
	}

	/**
	 * Ordinals serve as keys in _listeners and in the share object's register and unregister
	 * calls; the trailing comments record each ordinal.
	 */
	public enum PushNotificationCommand
	{
		SYNC_SETTINGS, // 0
		SYNC, // 1
		COMMAND, // 2
		SET_GCM_TOKEN, // 3
		MESSAGE_GCM, // 4
		MESSAGE_TEXT, // 5
		MESSAGE_DATA // 6
	}

	public static class PushNotificationManagerShareObject extends BAbstractObserversManager.BObserversManagerShareObject {

		final PushNotificationManager pushNotificationManager;

		public PushNotificationManagerShareObject(PushNotificationManager a_observersManager, String a_sObjectName, Object a_receiver) {
			super(a_observersManager, a_sObjectName, a_receiver);
			// Kept with its concrete type so initGcm can reach the manager's own initGcm.
			pushNotificationManager = a_observersManager;
		}

		/* Register a listener for an specified notification announced in push notification. */
		public final void addListener(final PushNotificationCommand a_command, final BAbstractObserversManager.INotificationListener a_listener)
		{
			// Registers under the command's ordinal, the same key dispatchNotification looks up.
			super.registerListener(a_command.ordinal(), a_listener);
		}

		/* Unregister a listener for an specified notification announced in push notification. */
		public final void removeListener(final PushNotificationCommand a_command, final BAbstractObserversManager.INotificationListener a_listener)
		{
			super.unregisterListener(a_command.ordinal(), a_listener);
		}

		/* Retrieve GCM. */
		public final void initGcm()
		{
			if (PushNotificationManager.LOCAL_DEBUG) Log.d(CoreConfig.logTag, "PushNotificationManager - initGCM");
			// Delegates to the manager, which sends COMMAND_INIT_GCM exactly as a login result
			// would.
			pushNotificationManager.initGcm();
		}
	}

	public enum PushNotificationTransport
	{
		OMA_SAN, // 0
		VOX_SAN, // 1
		GCM, // 2
		MMS, // 3
	}
}
