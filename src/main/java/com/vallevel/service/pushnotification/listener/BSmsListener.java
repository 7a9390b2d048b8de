package com.vallevel.service.pushnotification.listener;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractObserversManager;
import com.vallevel.service.BAbstractObserversManager.INotificationObserver;
import com.vallevel.service.IDatabaseComponent;
import com.vallevel.service.pushnotification.PushNotificationManager;
import com.vallevel.service.pushnotification.parameters.SmsParameters;

import java.util.List;
import java.util.Map;

/**
 * Receives SMS events from a BSmsReceiver and hands them to the shared message handling in the
 * base class.
 */
public class BSmsListener extends BAbstractDataListener implements INotificationObserver, BSmsReceiver.ISmsEventListener
{
	private static final String TAG = "BSmsListener - ";
	private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;
	
	private BSmsReceiver _smsManager;
	private boolean _bIsRegistered;
	
	public BSmsListener()
	{
	    _bIsRegistered = false;
	}
	
	@Override
	public void onCreate(Context a_Context, Map<String, String> a_Params)
	{
        if (LOCAL_DEBUG)
        	Log.v(CoreConfig.logTag, TAG + "onCreate");
	    super.onCreate(a_Context, a_Params);
	    // The receiver must exist before enable(true), which registers this listener with it.
	    _smsManager = new BSmsReceiver(_context, a_Params);
	    
	    enable(true);
	}

    @Override
    public void enable(boolean a_activationState)
	{
		// Tracking registration makes enable idempotent, so repeated calls never register or
		// unregister twice.
		if(a_activationState && !_bIsRegistered)
		{
			if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "enable observer.");
			_smsManager.registerSmsEventListener(this);
			_bIsRegistered = true;
		}
		else if(!a_activationState && _bIsRegistered)
		{
			if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "disable observer.");
			_smsManager.unregisterSmsEventListener(this);
			_bIsRegistered = false;
		}
		else
		{
			if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "enable: observer already in that state=" + a_activationState);
		}
	}
	
	@Override
	public boolean isEnabled() 
	{
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "isEnabled " + _bIsRegistered);
		return _bIsRegistered;
	}
	
	public boolean isStarted()
	{
		return true;
	}
	
	@Override
	public void onDestroy()
	{
	    enable(false);
	    // The listener is unregistered before the receiver is closed.
	    _smsManager.close();
	}

	public void onStart(Bundle args) 
	{
		// Do nothing
	}
	
	public Object onBind(Intent intent)
	{
		// Do nothing
		return null;
	}
	
	public List<IDatabaseComponent> getDatabaseComponents()
	{
		return null;
	}
	
	@Override
	public void onNewCommand(Intent a_Intent)
	{
        if (LOCAL_DEBUG)
        	Log.d(CoreConfig.logTag, TAG + "onNewCommand");
	    if (a_Intent != null)
	    {
	        String szCmd = a_Intent.getStringExtra("com.vallevel.service.command");
	        // A missing command extra makes this equals call throw NullPointerException.
	        if (szCmd.equals("cmd.SMS_RECEIVED"))
	        {
	            if (CoreConfig.DEBUG)
	                Log.d(CoreConfig.logTag, TAG + "onNewCommand cmd " + szCmd);
	            
	            if(_smsManager != null)
	            {
	                _smsManager.onNewCommand(a_Intent);
	            }
	        }
	    }
	}
	
	@Override
	public void setManager(BAbstractObserversManager a_observerManager)
	{
		_pushNotificationManager = (PushNotificationManager) a_observerManager;
	}


	@Override
	public boolean handleSms(SmsParameters smsParameters)
	{
	    if(LOCAL_DEBUG)
	        Log.d(CoreConfig.logTag, TAG + "handleSms: message=" + smsParameters.body);
	    
	    return handleMessage(smsParameters);
	}
}
