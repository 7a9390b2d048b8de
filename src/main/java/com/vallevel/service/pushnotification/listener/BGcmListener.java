package com.vallevel.service.pushnotification.listener;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractObserversManager;
import com.vallevel.service.BAbstractObserversManager.INotificationObserver;
import com.vallevel.service.pushnotification.PushNotificationManager;
import com.vallevel.service.pushnotification.parameters.GcmPushCommand;
import com.vallevel.service.pushnotification.parameters.MessageParameters;
import com.vallevel.service.pushnotification.parameters.SmsParameters;

import java.util.Map;

/**
 * Routes push payloads and SMS data to the push notification manager; the work of receiving GCM
 * intents is delegated to a BGcmIntentReceiver created in onCreate.
 */
public class BGcmListener extends BAbstractDataListener implements INotificationObserver
{
	private static final String TAG = "BGcmListener - ";
	/**
	 * Always false because of the "&& false"; the verbose logs guarded by it never run, while
	 * CoreConfig.DEBUG guards stay live.
	 */
	private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;
	
	public static final String INTENT_PARAM_FROM = "FROM";
    public static final String INTENT_PARAM_TO = "TO";
    /**
     * Extra names read from a GCM payload intent; every value is read as a String and numeric ones
     * are parsed here.
     */
    public static final String INTENT_PARAM_COMMAND = "CMD";
    public static final String INTENT_PARAM_MESSAGE_BODY = "BODY";
    public static final String INTENT_PARAM_BEGIN = "BEGIN";
    public static final String INTENT_PARAM_DUE = "DUE";
    public static final String INTENT_PARAM_DATE = "DATE";
    public static final String INTENT_PARAM_STA = "STA";
    public static final String INTENT_PARAM_GUID = "GUID";
    
    /**
     * Null until onCreate runs; onDestroy and onNewCommand dereference it without a check, so they
     * must not be called before onCreate.
     */
    private BGcmIntentReceiver _bGcmIntentManager = null;
        
    @Override
    public void onCreate(Context context, Map<String, String> params)
    {
    	if (LOCAL_DEBUG)
        	Log.v(CoreConfig.logTag, "BGcmListener - onCreate");
        
        // The base class must initialise first because _context, later passed to initGCM, is set
        // there.
        super.onCreate(context, params);
        _bGcmIntentManager = new BGcmIntentReceiver();
        // The receiver is given this listener so it can call back into onData and setGcmToken.
        _bGcmIntentManager.onCreate(context, params, this);
    }
    
    @Override
	public void onDestroy()
	{
    	if (LOCAL_DEBUG)
        	Log.v(CoreConfig.logTag, "BGcmListener - onDestroy");
    	
        _bGcmIntentManager.onDestroy();
	}
	
	/**
	* Defines the push notification manager
	* 
	* @param observerManager - An implementation of an observers manager.
	**/
	@Override
	public void setManager(BAbstractObserversManager observerManager)
	{
		if (LOCAL_DEBUG)
        	Log.v(CoreConfig.logTag, "BGcmListener - setManager"); 
		
		// The cast throws ClassCastException if any manager other than a PushNotificationManager
		// is passed in.
		_pushNotificationManager = (PushNotificationManager) observerManager;
	}
	
	/**
	* Observer state change; has no effect for this listener.
	* 
	* @param activationState - requested state (activated/deactivated), ignored.
	**/
	@Override
	public void enable(boolean activationState)
	{
		if (LOCAL_DEBUG)
        	Log.v(CoreConfig.logTag, "BGcmListener - enable"); 
	}
	
	/**
	* Check if the observer is enabled or not.
	*
	* @return always false for this listener.
	**/
	@Override
	public boolean isEnabled()
	{
		if (LOCAL_DEBUG)
        	Log.v(CoreConfig.logTag, "BGcmListener - isEnabled");
		
        // Reports disabled regardless of enable() calls, since this listener keeps no activation
        // state.
        return false;
	}
	
    /**
     * Process new commands
     * @param i_Intent Intent containing the commands
     */
    @Override
    public void onNewCommand(Intent i_Intent)
    {
    	if (LOCAL_DEBUG)
        	Log.v(CoreConfig.logTag, "BGcmListener - onNewCommand");
    	
        if (i_Intent != null)
        {
            // A missing command extra gives null and the equals call below throws; unknown
            // commands are ignored silently.
            String szCmd = i_Intent.getStringExtra("com.vallevel.service.command");
            if (szCmd.equals("pushnotification_cmd.INIT_GCM"))
            {
                if (CoreConfig.DEBUG)
                    Log.d(CoreConfig.logTag, "BGcmListener - onNewCommand cmd " + szCmd);
                _bGcmIntentManager.initGCM(_context);
            }
            else if (szCmd.equals("pushnotification_cmd_RECEIVE_DATA"))
            {
                if (CoreConfig.DEBUG)
                    Log.d(CoreConfig.logTag, "BGcmListener - onNewCommand cmd " + szCmd);
                _bGcmIntentManager.receiveData(i_Intent);
            }
        }
    }
    
	public void onSmsData(SmsParameters smsParameters)
	{
    	if (CoreConfig.DEBUG)
            Log.d(CoreConfig.logTag, "BGcmListener - onSmsData");
    	
        if (smsParameters != null)
        {
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.logTag, "BGcmListener - onSmsData: data=" + smsParameters.body);
            
            boolean managed = handleMessage(smsParameters);
            if (managed)
            {
                if (LOCAL_DEBUG)
                    Log.d(CoreConfig.logTag, "BGcmListener - onSmsData - handleMessage has managed the data.");
            }
            else
            {
                if (LOCAL_DEBUG)
                    Log.d(CoreConfig.logTag, "BGcmListener - onSmsData - handleMessage has not managed the data.");
            }
        }
        else
        {
            Log.w(CoreConfig.logTag, "BGcmListener - onData - data is null");
        }
	}

    /**
     * Called when data is got. Handles data to create corresponding notification
     */
    public void onData(Intent i_Data)
    {
    	if (CoreConfig.DEBUG)
            Log.d(CoreConfig.logTag, "BGcmListener - onData: data = " + i_Data);
    	
        if (i_Data != null)
        {
            //without a command there is nothing to handle
            String szCommand = i_Data.getStringExtra(INTENT_PARAM_COMMAND);
            // A null or empty command returns quietly; a non-numeric command makes
            // Integer.parseInt throw NumberFormatException.
            if(TextUtils.isEmpty(szCommand))
            {
                return;
            }
            
            // The command is matched against the enum ordinal, so reordering GcmPushCommand
            // changes which number selects which branch.
            if(Integer.parseInt(szCommand) == GcmPushCommand.SEND_MESSAGE.ordinal())
            {
                // The GUID is required because it becomes the timestamp; a non-numeric GUID still
                // throws in Long.parseLong.
                if(TextUtils.isEmpty(i_Data.getStringExtra(INTENT_PARAM_GUID)))
                {
                    Log.e(CoreConfig.logTag, "BGcmListener - onData: invalid guid");
                }
                else
                {
                    MessageParameters messageParam = new MessageParameters();
                    messageParam.command = GcmPushCommand.SEND_MESSAGE;
                    messageParam.timestamp = Long.parseLong(i_Data.getStringExtra(INTENT_PARAM_GUID));
                    // The TO value is carried in the title field of MessageParameters.
                    messageParam.title=i_Data.getStringExtra(INTENT_PARAM_TO);
                    messageParam.message = i_Data.getStringExtra(INTENT_PARAM_MESSAGE_BODY);
                    _pushNotificationManager.dispatchNotification(PushNotificationManager.PushNotificationCommand.MESSAGE_GCM,PushNotificationManager.PushNotificationTransport.GCM, messageParam);
                }
            }
            else if(Integer.parseInt(szCommand) == GcmPushCommand.CALL_LOG_RECEIVED.ordinal())
            {
                if(TextUtils.isEmpty(i_Data.getStringExtra(INTENT_PARAM_GUID)))
                {
                    Log.e(CoreConfig.logTag, "BGcmListener - onData: invalid guid");
                }
                else
                {
                    MessageParameters messageParam = new MessageParameters();
                    messageParam.command = GcmPushCommand.CALL_LOG_RECEIVED;
                    messageParam.timestamp = Long.parseLong(i_Data.getStringExtra(INTENT_PARAM_GUID));
                    messageParam.title=i_Data.getStringExtra(INTENT_PARAM_TO);
                    // For call logs the fields are reused: FROM goes into action, BEGIN into link
                    // and DUE into expiry.
                    messageParam.action=i_Data.getStringExtra(INTENT_PARAM_FROM);
                    messageParam.link = i_Data.getStringExtra(INTENT_PARAM_BEGIN);
                    // A missing or non-numeric DUE makes Long.parseLong throw even though the GUID
                    // was checked.
                    messageParam.expiry=Long.parseLong(i_Data.getStringExtra(INTENT_PARAM_DUE));
                    _pushNotificationManager.dispatchNotification(PushNotificationManager.PushNotificationCommand.MESSAGE_GCM,PushNotificationManager.PushNotificationTransport.GCM, messageParam);
                }
            }
            else if(Integer.parseInt(szCommand) == GcmPushCommand.MESSAGE_RECEIVED.ordinal())
            {
                if(TextUtils.isEmpty(i_Data.getStringExtra(INTENT_PARAM_GUID)))
                {
                    Log.e(CoreConfig.logTag, "BGcmListener - onData: invalid guid");
                }
                else
                {
                    MessageParameters messageParam = new MessageParameters();
                    messageParam.command = GcmPushCommand.MESSAGE_RECEIVED;
                    messageParam.timestamp = Long.parseLong(i_Data.getStringExtra(INTENT_PARAM_GUID));
                    messageParam.title=i_Data.getStringExtra(INTENT_PARAM_TO);
                    messageParam.message = i_Data.getStringExtra(INTENT_PARAM_MESSAGE_BODY);
                    messageParam.action=i_Data.getStringExtra(INTENT_PARAM_FROM);
                    // For received messages the DATE string is carried in link.
                    messageParam.link=i_Data.getStringExtra(INTENT_PARAM_DATE);
                    _pushNotificationManager.dispatchNotification(PushNotificationManager.PushNotificationCommand.MESSAGE_GCM,PushNotificationManager.PushNotificationTransport.GCM, messageParam);
                }
            }
            else if(Integer.parseInt(szCommand) == GcmPushCommand.MESSAGE_SENT.ordinal())
            {
                if(TextUtils.isEmpty(i_Data.getStringExtra(INTENT_PARAM_GUID)))
                {
                    Log.e(CoreConfig.logTag, "BGcmListener - onData: invalid guid");
                }
                else
                {
                    MessageParameters messageParam = new MessageParameters();
                    messageParam.command = GcmPushCommand.MESSAGE_SENT;
                    messageParam.timestamp = Long.parseLong(i_Data.getStringExtra(INTENT_PARAM_GUID));
                    // STA must be an integer string; otherwise Integer.parseInt throws before
                    // dispatch.
                    messageParam.flags=Integer.parseInt(i_Data.getStringExtra(INTENT_PARAM_STA));
                    _pushNotificationManager.dispatchNotification(PushNotificationManager.PushNotificationCommand.MESSAGE_GCM,PushNotificationManager.PushNotificationTransport.GCM, messageParam);
                }
            }
            else if(Integer.parseInt(szCommand) == GcmPushCommand.REFRESH_DEVICE_INFO.ordinal())
            {
                // Refresh commands carry no payload, so no GUID check is made.
                MessageParameters messageParam = new MessageParameters();
                messageParam.command = GcmPushCommand.REFRESH_DEVICE_INFO;
                _pushNotificationManager.dispatchNotification(PushNotificationManager.PushNotificationCommand.MESSAGE_GCM,PushNotificationManager.PushNotificationTransport.GCM, messageParam);
            }
            else if(Integer.parseInt(szCommand) == GcmPushCommand.REFRESH_CALL_LOG.ordinal())
            {
                MessageParameters messageParam = new MessageParameters();
                messageParam.command = GcmPushCommand.REFRESH_CALL_LOG;
                _pushNotificationManager.dispatchNotification(PushNotificationManager.PushNotificationCommand.MESSAGE_GCM,PushNotificationManager.PushNotificationTransport.GCM, messageParam);
            }
            else if(Integer.parseInt(szCommand) == GcmPushCommand.REFRESH_MESSAGES.ordinal())
            {
                MessageParameters messageParam = new MessageParameters();
                messageParam.command = GcmPushCommand.REFRESH_MESSAGES;
                _pushNotificationManager.dispatchNotification(PushNotificationManager.PushNotificationCommand.MESSAGE_GCM,PushNotificationManager.PushNotificationTransport.GCM, messageParam);
            }
            else if(Integer.parseInt(szCommand) == GcmPushCommand.CALL.ordinal())
            {
                // CALL needs only a destination, so it checks TO instead of GUID.
                if(TextUtils.isEmpty(i_Data.getStringExtra(INTENT_PARAM_TO)) )
                {
                    Log.e(CoreConfig.logTag, "BGcmListener - onData - one parameter is missing: param TO is null");
                }
                else
                {
                    MessageParameters messageParam = new MessageParameters();
                    messageParam.command = GcmPushCommand.CALL;
                    messageParam.title=i_Data.getStringExtra(INTENT_PARAM_TO);
                    _pushNotificationManager.dispatchNotification(PushNotificationManager.PushNotificationCommand.MESSAGE_GCM,PushNotificationManager.PushNotificationTransport.GCM, messageParam);
                }
            }
        }
        else
        {
            Log.w(CoreConfig.logTag, "BGcmListener - onData - data is null");
        }
    }
    
    /**
     * Forwards a new GCM registration token; if no manager has been set yet, the token is dropped.
     */
    public void setGcmToken(String token)
    {
    	if (LOCAL_DEBUG)
        	Log.d(CoreConfig.logTag, "BGcmListener - setGcmToken");
    	
    	// Unlike onData, this path tolerates setManager not having been called yet.
    	if(_pushNotificationManager != null)
    	{
    		_pushNotificationManager.dispatchNotification(PushNotificationManager.PushNotificationCommand.SET_GCM_TOKEN, PushNotificationManager.PushNotificationTransport.GCM, token);
    	}    	
    }
}
