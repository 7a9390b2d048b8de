package com.vallevel.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractServiceComponent;
import com.vallevel.service.DeviceService;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.ShareObject;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the data connection and tells its listeners when a network comes, goes or changes type.
 * Its share object "NetworkShareObject" registers the listeners; the boot observer forwards
 * connectivity broadcasts to it as COMMAND_CONNECTIVITY.
 */
public class NetworkManager extends BAbstractServiceComponent
{
	private static final String TAG = "NetworkManager - ";
	private static final boolean LOCAL_DEBUG = DeviceService.LOCAL_DEBUG;

	public static final String NAME = "NetworkManager";
	public static final String NETWORK_SHARE_OBJECT = "NetworkShareObject";
	public static final String COMMAND_CONNECTIVITY = "service.NetworkManager.COMMAND_CONNECTIVITY";
	/** Network type given when no network is connected. */
	public static final int NETWORK_TYPE_NONE = -1;

	/**
	 * Told of network changes; the int is a ConnectivityManager.TYPE_* value.
	 */
	public static interface NetworkEventListener
	{
		public void networkConnected(int networkType);

		public void networkDisConnected(int networkType);

		public void networkSwitch(int previousType, int newType);
	}

	/**
	 * What the share object offers to the other components.
	 */
	public static interface INetworkEventRegister
	{
		public void registerEventListener(NetworkEventListener listener);

		public void unregisterEventListener(NetworkEventListener listener);

		public boolean isNetworkConnected();

		/**
		 * Reads the connection state again and tells the listeners what changed.
		 */
		public void checkNetworkReachability();
	}

	class NetworkShareObject extends ShareObject implements INetworkEventRegister
	{
		NetworkShareObject(String name, Object owner)
		{
			super(name, owner);
		}

		@Override
		public void registerEventListener(NetworkEventListener listener)
		{
			if (listener != null && !_listeners.contains(listener))
				_listeners.add(listener);
		}

		@Override
		public void unregisterEventListener(NetworkEventListener listener)
		{
			_listeners.remove(listener);
		}

		@Override
		public boolean isNetworkConnected()
		{
			return _currentType != NETWORK_TYPE_NONE;
		}

		@Override
		public void checkNetworkReachability()
		{
			updateNetworkState();
		}
	}

	final CopyOnWriteArrayList<NetworkEventListener> _listeners = new CopyOnWriteArrayList<NetworkEventListener>();
	volatile int _currentType = NETWORK_TYPE_NONE;
	private Context _context;
	private NetworkShareObject _shareObject;
	private boolean _receiverRegistered;

	private final BroadcastReceiver _receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateNetworkState();
		}
	};

	@Override
	public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters parameters, Map<String, ShareObject> shareObjectsList)
	{
		super.onCreate(serviceManager, parameters, shareObjectsList);
		_context = serviceManager.getContext();
		_shareObject = new NetworkShareObject(NETWORK_SHARE_OBJECT, this);
		_currentType = readNetworkType();
	}

	@Override
	public void onStart(Bundle parameters)
	{
		if (_context != null && !_receiverRegistered)
		{
			_context.registerReceiver(_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			_receiverRegistered = true;
		}
	}

	@Override
	public void onNewCommand(Intent intent)
	{
		if (intent != null && COMMAND_CONNECTIVITY.equals(intent.getStringExtra("com.vallevel.service.command")))
			updateNetworkState();
	}

	@Override
	public boolean backGroundRequired()
	{
		return false;
	}

	@Override
	public ShareObject getShareObject()
	{
		return _shareObject;
	}

	@Override
	public void onDestroy()
	{
		if (_receiverRegistered)
		{
			_context.unregisterReceiver(_receiver);
			_receiverRegistered = false;
		}
		_listeners.clear();
		_shareObject = null;
	}

	private int readNetworkType()
	{
		if (_context == null)
			return NETWORK_TYPE_NONE;
		ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		return (info != null && info.isConnected()) ? info.getType() : NETWORK_TYPE_NONE;
	}

	synchronized void updateNetworkState()
	{
		int previous = _currentType;
		int current = readNetworkType();
		_currentType = current;
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "network " + previous + " -> " + current);
		if (previous == current)
			return;
		for (NetworkEventListener listener : _listeners)
		{
			if (previous == NETWORK_TYPE_NONE)
				listener.networkConnected(current);
			else if (current == NETWORK_TYPE_NONE)
				listener.networkDisConnected(previous);
			else
				listener.networkSwitch(previous, current);
		}
	}
}
