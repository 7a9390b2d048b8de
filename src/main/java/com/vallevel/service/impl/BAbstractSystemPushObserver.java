/*
 * Routes incoming SMS, data SMS and WAP push broadcasts to the PushNotificationManager service by
 * tagging the intent with a command extra and passing it to DeviceServiceApi.startService. A
 * subclass must assign positive _iresServicefactory and _iresAccount values; otherwise each
 * broadcast is only logged as an error.
 */
package com.vallevel.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceService;
import com.vallevel.service.DeviceServiceApi;

public abstract class BAbstractSystemPushObserver extends BroadcastReceiver
{
	private static final String TAG = "BAbstractSystemPushObserver - ";
	private static final boolean LOCAL_DEBUG = DeviceService.LOCAL_DEBUG;
	
	protected final static String ACTION_DATA_SMS = "android.intent.action.DATA_SMS_RECEIVED";
	protected final static String ACTION_SMS = "android.provider.Telephony.SMS_RECEIVED";
	/**
	 * Differs from ACTION_SMS only in case, so the compareToIgnoreCase checks below match both
	 * alike.
	 */
	protected final static String ACTION_SMS2 = "android.provider.telephony.SMS_RECEIVED";
	protected final static String ACTION_WAP_PUSH = "android.provider.Telephony.WAP_PUSH_RECEIVED";
	protected final static String ACTION_WAP_PUSH_DS_NOTI = "android.provider.Telephony.WAP_PUSH_DS_NOTI_RECEIVED";

	protected final static String MMS_DATA_TYPE = "application/vnd.wap.mms-message";

	protected int _iresServicefactory = -1;
	protected int _iresAccount = -1;
	
	public BAbstractSystemPushObserver()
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
				Log.d(CoreConfig.logTag, TAG + " onReceive ="+intent.getAction());
			}
			
			// With the default ids of -1, nothing is forwarded.
			if(_iresServicefactory > 0 && _iresAccount > 0)
			{
				String action = intent.getAction();
				String type = intent.getType();
				String serviceName = null;
				
				if ( 	(action.compareToIgnoreCase(ACTION_DATA_SMS) == 0)
						|| 	(action.compareToIgnoreCase(ACTION_SMS) == 0) 
						||  (action.compareToIgnoreCase(ACTION_SMS2) == 0))
				{
					if (CoreConfig.DEBUG)
						Log.v(CoreConfig.logTag, TAG + " onReceive COMMAND_SMS");
					intent.putExtra("com.vallevel.service.command", "cmd.SMS_RECEIVED");
					serviceName = "PushNotificationManager";
				}
				else if (action.compareToIgnoreCase(ACTION_WAP_PUSH) == 0) 
				{
					// WAP pushes are split by MIME type: the MMS type becomes cmd.MMS_RECEIVED and
					// any other type cmd.WAP_PUSH_RECEIVED. The type comparison is exact and
					// case-sensitive.
					if (type.equals(MMS_DATA_TYPE))
					{
						if (CoreConfig.DEBUG)
							Log.v(CoreConfig.logTag, TAG + " onReceive COMMAND_MMS");
						intent.putExtra("com.vallevel.service.command", "cmd.MMS_RECEIVED");
						serviceName = "PushNotificationManager";
					}
					else
					{
						if (CoreConfig.DEBUG)
							Log.v(CoreConfig.logTag, TAG + " onReceive COMMAND_WAP_PUSH");
						intent.putExtra("com.vallevel.service.command", "cmd.WAP_PUSH_RECEIVED");
						serviceName = "PushNotificationManager";
					} 
				}
				else if (action.compareToIgnoreCase(ACTION_WAP_PUSH_DS_NOTI) == 0)
				{
					if (CoreConfig.DEBUG)
						Log.v(CoreConfig.logTag, TAG + " onReceive ACTION_WAP_PUSH_DS_NOTI");
					// Handled the same as a WAP push whose type is not MMS.
					intent.putExtra("com.vallevel.service.command", "cmd.WAP_PUSH_RECEIVED");
					serviceName = "PushNotificationManager";
				}
				
				// Every action reaches this call; one that matches no branch is forwarded with a
				// null service name and no command extra.
				DeviceServiceApi.startService(context, _iresServicefactory, _iresAccount, serviceName, intent);
			}
			else
			{
				Log.e(CoreConfig.logTag, "BootObserver - onReceive = Servicefactory Not defined");
			}
		}
	}

}
