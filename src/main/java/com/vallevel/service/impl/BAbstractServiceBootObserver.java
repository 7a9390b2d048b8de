/*
 * Forwards system and app broadcasts to the device service. onReceive picks a command extra and a
 * target service name from the intent action, then passes the intent to
 * DeviceServiceApi.startService together with two resource ids. A subclass must set
 * _iresServicefactory and _iresAccount to positive values before broadcasts arrive; at their
 * default of -1, every broadcast is only logged as an error. Boot, run-app and
 * own-package-replaced broadcasts get no service name and are only flagged for a background check.
 */
package com.vallevel.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceService;
import com.vallevel.service.DeviceServiceApi;

public abstract class BAbstractServiceBootObserver extends BroadcastReceiver 
{
	private static final String TAG = "BAbstractServiceBootObserver - ";
	private static final boolean LOCAL_DEBUG = DeviceService.LOCAL_DEBUG;
	
	protected final static String ACTION_RUN_APP = "RUN_APP";

	/**
	 * Resource ids passed through to startService; -1 means unset and blocks all forwarding.
	 */
	protected int _iresServicefactory = -1;
	protected int _iresAccount = -1;
	
	public BAbstractServiceBootObserver()
	{
		super();
	}
	
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent!=null)
		{
			if (LOCAL_DEBUG)
			{
				Log.d(CoreConfig.logTag, TAG + " onReceive ="+intent.describeContents());
			}
			
			try
			{
				// Both ids must be positive; a subclass that never assigns them gets the error log
				// below instead.
				if(_iresServicefactory > 0 && _iresAccount > 0)
				{
					
					String action = intent.getAction();
					String serviceName = null;
					// Matching ignores case, and the run-app action name is resolved per package
					// through DeviceServiceApi.getAction.
					if ( 	(action.compareToIgnoreCase(Intent.ACTION_BOOT_COMPLETED) == 0)
						|| 	(action.compareToIgnoreCase(DeviceServiceApi.getAction(context, ACTION_RUN_APP)) == 0))
					{
						if (CoreConfig.DEBUG)
							Log.v(CoreConfig.logTag, TAG + " onReceive PARAM_CHECK_BACKGROUND_REQUIRED");
						intent.putExtra("checkbackgroundrequired", true);
					}
					else if (action.compareToIgnoreCase(Intent.ACTION_MY_PACKAGE_REPLACED) == 0)
					{
						if (CoreConfig.DEBUG)
							Log.v(CoreConfig.logTag, TAG + " onReceive ACTION_MY_PACKAGE_REPLACED PARAM_CHECK_BACKGROUND_REQUIRED");
						intent.putExtra("checkbackgroundrequired", true);
					}
					else if (action.equals(Intent.ACTION_PACKAGE_REPLACED))
					{
						Uri data = intent.getData ();
						String packageName = data.getSchemeSpecificPart();
						if (packageName.equals(context.getPackageName()))
						{
							if (CoreConfig.DEBUG)
								Log.v(CoreConfig.logTag, TAG + " onReceive ACTION_PACKAGE_REPLACED PARAM_CHECK_BACKGROUND_REQUIRED");
							intent.putExtra("checkbackgroundrequired", true);
						}
					}
					else if (action.compareToIgnoreCase(DeviceServiceApi.getAction(context,"service.sync.ScheduleManager.reminderalarm")) == 0)
					{
						if (CoreConfig.DEBUG)
							Log.v(CoreConfig.logTag, TAG + " onReceive ACTION_REMINDER_ALARM");
						intent.putExtra("com.vallevel.service.command", "service.sync.ScheduleManager.COMMAND_REMINDER_ALARM");
						serviceName = "ScheduleManager";
					}
					else if (action.compareToIgnoreCase(DeviceServiceApi.getAction(context,"service.pushnotification.cgm.receiveddata")) == 0)
					{
						intent.putExtra("com.vallevel.service.command", "pushnotification_cmd_RECEIVE_DATA");
						serviceName = "PushNotificationManager";
					}
					else if (action.compareToIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION) == 0 || action.compareToIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION) == 0)
					{
						intent.putExtra("com.vallevel.service.command", "service.NetworkManager.COMMAND_CONNECTIVITY");
						serviceName = "NetworkManager";
					}
	
					// Reached for every action, including unmatched ones, which are forwarded with
					// serviceName still null and no command extra.
					DeviceServiceApi.startService(context, _iresServicefactory, _iresAccount, serviceName, intent);			
				}
				else
				{
					Log.e(CoreConfig.logTag, TAG + "onReceive = Servicefactory Not defined");
				}
			}
			catch(Throwable t)
			{
				// Catching Throwable keeps any failure while routing or starting the service
				// inside the receiver; it is logged and onReceive returns normally.
				Log.e(CoreConfig.logTag, TAG + "exception ", t);
			}
		}
	}

}
