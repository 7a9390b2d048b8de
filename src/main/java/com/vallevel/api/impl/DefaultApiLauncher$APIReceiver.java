package com.vallevel.api.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.api.ApiInstanceKey;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;

/**
 * Receives the API events sent by the service and forwards them
 * to the API instance named in the event.
 */
class DefaultApiLauncher$APIReceiver extends BroadcastReceiver {

	final DefaultApiLauncher launcher;

	/* constructor */
	DefaultApiLauncher$APIReceiver(DefaultApiLauncher launcher) {
		super();
		this.launcher = launcher;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(DefaultApiLauncher.debug) {
			Log.d(CoreConfig.logTag, "DefaultApiLauncher - APIReceiver - onReceive");
		}
		try {
			// The action is compared ignoring case against the same action used in the receiver's
			// filter.
			if(intent != null && intent.getAction().equalsIgnoreCase(DeviceServiceApi.getAction(context, "send_api_event"))) {
	            
	            String _sApiLauncherClassName = intent.getStringExtra("ApiLauncherClass");
	            // The extra holds the target class name; without it no instance is called.
	            if(!TextUtils.isEmpty(_sApiLauncherClassName)) {
					try {
						for(ApiInstanceKey _ApiInstanceKey : DefaultApiLauncher.apiInstances.keySet()) {
							IReceiverEvent _IReceiverEvent = (IReceiverEvent) DefaultApiLauncher.apiInstances.get(_ApiInstanceKey);
							// Every instance whose class name matches, ignoring case, gets the
							// intent.
							if(_IReceiverEvent!=null && _sApiLauncherClassName.compareToIgnoreCase(_IReceiverEvent.getClass().getName()) == 0) {
								_IReceiverEvent.onEventReceived(intent);
							}
						}
					} catch (Exception _ae) {
						Log.e(CoreConfig.logTag, "DefaultApiLauncher - onReceiveResult - onReceive ACTION_SEND_API_EVENT ApiException", _ae);
					}
	            } else {
					Log.e(CoreConfig.logTag, "DefaultApiLauncher - APIReceiver - onReceive empty API_LAUNCHER_CLASS");
	            }
			} else {
				Log.e(CoreConfig.logTag, "DefaultApiLauncher - APIReceiver - onReceive unknow action");
			}
		} catch (Exception _ae) {
			Log.e(CoreConfig.logTag, "DefaultApiLauncher - onReceiveResult - onReceive ACTION_SEND_API_EVENT ApiException", _ae);
		}
	}
}
