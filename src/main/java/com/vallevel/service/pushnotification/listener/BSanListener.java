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
import com.vallevel.service.pushnotification.parameters.SyncParameters;
import com.vallevel.service.pushnotification.parser.BSanParser;
import com.vallevel.service.pushnotification.parser.BSanParser.TSanSyncParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns binary OMA SAN data from intents into sync requests for the push notification manager.
 */
public class BSanListener implements INotificationObserver
{
	private static final String TAG = "BSanListener - ";
	/**
	 * Always false, so the guarded debug logs are never emitted.
	 */
	private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;
	
	private static final String TYPE = "application/vnd.syncml.ds.notification";
    protected static final String INTENT_SYNC_PARAMETERS = "syncparameters";
    
    /** Context of the listener. */
    protected Context _context;
    
    /** Defines if the observer has been registered or not (enable or not). */
	private boolean _registered;
	
	/** Manager receiving the notifications. */
	private PushNotificationManager _pushNotificationManager;
	
	/**
	* Stores the context and enables the observer.
	**/
	@Override
	public void onCreate(Context context, Map<String, String> params) 
	{
		_context = context;
		// The observer starts enabled; onDestroy, through close, disables it again.
		enable(true);
	}
	
	@Override
	public void onDestroy()
	{
		close();
	}
	
	/**
	* On bind method
	**/
	public Object onBind(Intent intent)
	{
		// Do nothing
		return null;
	}
	
	/**
	* Change the observer state (enable/disable)
	* 
	* @param activationState - changes the state of the support (activated/deactivated).
	**/
	@Override
	public void enable(boolean activationState)
	{
		// Only records the flag; no receiver is registered or unregistered here.
		_registered = activationState;
	}
	
	/**
	* Check if the observer is enabled or not.
	*
	* @return if the support is defined as enable or not.
	**/
	@Override
	public boolean isEnabled() 
	{
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "isEnabled " + _registered);
		return _registered;
	}
	
	public List<IDatabaseComponent> getDatabaseComponents()
	{
		return null;
	}
	
	public boolean isStarted()
	{
		return true;
	}
	
	public void onStart(Bundle args)
	{
		// Do nothing
	}
	
	/**
	 * Process new commands
	 * @param a_Intent Intent containing the commands
	 */
	@Override
	public void onNewCommand(Intent a_Intent)
	{
		if (LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "onNewCommand: a_Intent = " + a_Intent.toString());
		// With LOCAL_DEBUG off, the null check comes before the only dereference of the intent.
		if (a_Intent != null)
		{
			a_Intent.getStringExtra("com.vallevel.service.command");
			// Every non-null intent is treated as SAN data, whatever its command extra.
			manageSanIntent(a_Intent);
		}
	}
	
	public void close()
	{
		enable(false);
	}
	
	@Override
	public void setManager(BAbstractObserversManager a_observerManager)
	{
		_pushNotificationManager = (PushNotificationManager) a_observerManager;
	}
	
	/**
	 * Expects a non-null array; one server URI is collected per entry, in order, next to its
	 * mapped sync type.
	 */
	protected void pushNotification(TSanSyncParam[] syncParams)
	{
	    Integer syncType;
	    ArrayList<Integer> syncTypes = new ArrayList<Integer>(syncParams.length);
	    ArrayList<String> syncSource = new ArrayList<String>(syncParams.length);
	    for (int i = 0; i < syncParams.length; i++)
	    {           
	        // map the OMA SAN sync type to the internal sync type
	        switch (syncParams[i].syncType)
	        {
	        // SAN codes 206–210 map to internal codes 200 and 202–205; for example, 208 (client
	        // refresh) becomes 203.
	        case 206:
	            if (LOCAL_DEBUG)
	                Log.v(CoreConfig.logTag, "BSanListener - 2 way sync");
	            syncType = 200;
	            break;
	        case 207:
	            if (LOCAL_DEBUG)
	                Log.v(CoreConfig.logTag, "BSanListener - 1 way client");
	            syncType = 202;
	            break;
	        case 208:
	            if (LOCAL_DEBUG)
	                Log.v(CoreConfig.logTag, "BSanListener - client refresh");
	            syncType = 203;
	            break;
	        case 209:
	            if (LOCAL_DEBUG)
	                Log.v(CoreConfig.logTag, "BSanListener - 1 way server");
	            syncType = 204;
	            break;
	        case 210:
	            if (LOCAL_DEBUG)
	                Log.v(CoreConfig.logTag, "BSanListener - server refresh");
	            syncType = 205;
	            break;
	        default:
	            if (LOCAL_DEBUG)
	                Log.v(CoreConfig.logTag, "BSanListener - sync mode NOT SUPPORTED");
	            // Unsupported modes are still added with type 0, so they keep their place in the
	            // list instead of being dropped.
	            syncType = 0;
	        }
	        if (LOCAL_DEBUG)
	            Log.d(CoreConfig.logTag, "BSanListener - OMA SAN: " + syncParams[i].serverUri + " -> " + syncType);
	        syncTypes.add(syncType);
	        syncSource.add(syncParams[i].serverUri);
	    }
	    SyncParameters sp = null;
	    // Only empty when the array is empty, which manageSanIntent already rules out.
	    if (syncTypes.size()>0)
	    {
            sp = new SyncParameters();
            sp.serverSyncTypes = new int[syncTypes.size()];
            for (int i = 0; i < syncTypes.size(); i++)
            {
                sp.serverSyncTypes[i] = syncTypes.get(i);
            }
            // Fixed defaults for a server-initiated sync: not enabled, not forced, not fast, with
            // 3 retries.
            sp.mode = 1;
            sp.clientSyncTypes = null;
            sp.enabled = false;
            sp.retryCount = 3;
            sp.fastSync = false;
            sp.forced = false;
            // Sources line up by index with serverSyncTypes.
            sp.contentTypes = syncSource;
    
            // Throws NullPointerException if setManager has not been called yet.
            _pushNotificationManager.dispatchNotification( PushNotificationManager.PushNotificationCommand.SYNC, PushNotificationManager.PushNotificationTransport.OMA_SAN, sp);
	    }
	    else
	    {
	        if(CoreConfig.DEBUG) Log.v(CoreConfig.logTag, TAG + "launchSync nothing to sync");
	    }
	}
	
	private void manageSanIntent(Intent a_Intent)
	{
		byte[] bytes = a_Intent.getByteArrayExtra("data");
		if (bytes != null && bytes.length > 0)
		{
			BSanParser parser = new BSanParser();
			parser.parse(bytes);
			// Data that parses to no sync entries is ignored without dispatching anything.
			if (parser.syncParams != null && parser.syncParams.length > 0)
			{
				pushNotification(parser.syncParams);
			}
		}
		else if (LOCAL_DEBUG)
			Log.v(CoreConfig.logTag, TAG + "no data");
	}	
}
