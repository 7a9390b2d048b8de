/*
 * Turns broadcast Intents into push notification state changes and passes them to registered
 * observers. onEventReceived reads the verb, return code, command and state extras.
 * PushNotificationApiTools converts these into enum values, which are packed into a data map. The
 * inner observer list then calls onStateChanged on each PushNotificationObserver. Observers are
 * added and removed through registerObserver and unregisterObserver, which throw
 * PushNotificationException id 3 for a null observer and id 4 for a missing or empty list.
 * releaseResources clears the list and marks the service observers as stopped.
 */
package com.vallevel.api.pushnotification.impl;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.api.ApiInstanceKey;
import com.vallevel.api.impl.AbstractObserverList;
import com.vallevel.api.impl.BAbstractApiInstance;
import com.vallevel.api.impl.IReceiverEvent;
import com.vallevel.api.pushnotification.PushNotification;
import com.vallevel.api.pushnotification.PushNotificationException;
import com.vallevel.api.pushnotification.PushNotificationObserver;
import com.vallevel.api.pushnotification.PushNotificationState;
import com.vallevel.api.pushnotification.PushNotificationStateKey;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.pushnotification.PushNotificationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The default implementation of the PushNotification interface.
 * 
 */
public class DefaultPushNotification
    extends BAbstractApiInstance
    implements IReceiverEvent, PushNotification
{
    /**
     * The debug log allowed or not.
     */
    final static protected boolean debug = CoreConfig.DEBUG && false;

    /**
     * The observer list.
     */
    private PushNotificationObserverList       observers = new PushNotificationObserverList();

    /**
     * @see com.vallevel.api.impl.IApiInstance#initialize(Context, int)
     */
    @Override
    final public void initialize( final Context a_Context, final int a_ComponentId )
    {
        if( debug )
        {
            Log.d( CoreConfig.logTag, "init" );
        }

        // Only the context is kept; later calls can use this inherited field.
        this.context = a_Context;
    }

    /**
     * @see com.vallevel.api.impl.BAbstractApiInstance#getKey()
     */
    @Override
    final public ApiInstanceKey getKey()
    {
        // This key is what identifies this instance as the push notification API.
        return ApiInstanceKey.PUSH_NOTIFICATION;
    }

    /**
     * @see com.vallevel.api.pushnotification.PushNotification#registerObserver(com.vallevel.api.pushnotification.PushNotificationObserver)
     */
    @Override
    final public void registerObserver( final PushNotificationObserver a_Observer )
        throws PushNotificationException
    {
        if( debug )
        {
            Log.d( CoreConfig.logTag, "DefaultPushNotification - registerObserver" );
        }

        if( a_Observer != null )
        {
            // A missing list raises id 4 before any addition is attempted.
            if( this.observers == null )
            {
                throw new PushNotificationException( 4 );
            }

            // Adds the observer to the list.
            this.observers.addObserver( a_Observer );
        }
        else
        {
            // A null observer is rejected with id 3 rather than ignored.
            // ServiceObserverList.registerServiceObserver, by contrast, skips nulls silently.
            throw new PushNotificationException( 3 );
        }
    }

    /**
     * @see com.vallevel.api.impl.BAbstractApiInstance#releaseResources()
     */
    @Override
    protected final void releaseResources()
    {
        if( debug )
        {
            Log.d( CoreConfig.logTag, "DefaultPushNotification - close" );
        }

        // With started reset, a service observer registered later through registerServiceObserver
        // is not told onServiceStarted at once; it waits for the next
        // notifyServiceStartedObservers.
        serviceObservers.started = false;

        if( this.observers != null )
        {
            // Only the entries are cleared; the list object stays. A later registerObserver
            // therefore still works, but unregisterObserver throws id 4 until an observer is added
            // again.
            this.observers.clear();
        }
    }

    /**
     * @see com.vallevel.api.pushnotification.PushNotification#unregisterObserver(com.vallevel.api.pushnotification.PushNotificationObserver)
     */
    @Override
    final public void unregisterObserver( final PushNotificationObserver a_Observer )
        throws PushNotificationException
    {
        if( debug )
        {
            Log.d( CoreConfig.logTag, "DefaultPushNotification - unregisterObserver" );
        }

        if( a_Observer != null )
        {
            // The check is on emptiness, not on whether a_Observer is in the list. Unregistering
            // from a list holding other observers reaches removeObserver without an exception.
            if( this.observers.isEmpty() )
            {
                throw new PushNotificationException( 4 );
            }

            this.observers.removeObserver( a_Observer );
        }
        else
        {
            throw new PushNotificationException( 3 );
        }
    }

    /**
     * Receive PushNotification events.
     * 
     * @see com.vallevel.api.impl.IReceiverEvent#onEventReceived(Intent)
     */
    @Override
    final public void onEventReceived( final Intent intent )
    {
        if( debug )
        {
            Log.d( CoreConfig.logTag, "DefaultPushNotification - onReceiveEvent - onReceive" );
        }

        // Intents without a non-empty verb are ignored. Beyond this check, the verb's value plays
        // no further part.
        final String pushNotificationVerb = intent.getStringExtra( "pushnotification_verb" );
        if( TextUtils.isEmpty( pushNotificationVerb ) == false )
        {
            final Map<PushNotificationStateKey, Object> a_Data = new HashMap<PushNotificationStateKey, Object>();

            // A missing return-code extra defaults to 0, which toPushNotificationRetCode maps to
            // NO_ERROR. Any other value maps to null in the ERROR_CODE entry.
            int a_RetCode = intent.getIntExtra( "pushnotification_retcode", 0 );
            a_Data.put( PushNotificationStateKey.ERROR_CODE, PushNotificationApiTools.toPushNotificationRetCode( a_RetCode ) );

            // The command extra must be present: toPushNotificationCmd switches on it, and a
            // switch on a null enum throws NullPointerException. SET_GCM_TOKEN becomes INIT_GCM,
            // SYNC stays SYNC, and other commands map to null.
            PushNotificationManager.PushNotificationCommand a_Cmd = (PushNotificationManager.PushNotificationCommand) intent.getSerializableExtra( "pushnotification_cmd" );
            a_Data.put( PushNotificationStateKey.CMD, PushNotificationApiTools.toPushNotificationCmd( a_Cmd ) );

            // The return-code variable is reused for the state extra. A missing extra gives 0,
            // which maps to PUSH_NOTIFICATION_PARSING, and 1 maps to PUSH_NOTIFICATION_PROCESSING.
            // Any other value yields a null state.
            a_RetCode = intent.getIntExtra( "pushnotification_state", 0 );
            final PushNotificationState a_State = PushNotificationApiTools.toPushNotificationState( a_RetCode );

            if( debug )
            {
                Log.d( CoreConfig.logTag, "DefaultPushNotification - notifyState - State=" + a_State );
            }
            // The state goes out alone, while the error code and command travel in the map under
            // their PushNotificationStateKey entries.
            this.observers.notifyObservers( a_State, a_Data );
        }
    }

    /**
     * Internal class which manages the observers of the PushNotification API.
     */
    public class PushNotificationObserverList
        extends AbstractObserverList
    {
        /**
         * @see com.vallevel.api.impl.AbstractObserverList#notifyObserver(Object, Object, Map)
         */
        @Override
        final public void notifyObserver( final Object a_Observer,
                                          final Object a_State,
                                          final Map<? extends Object, Object> a_Data )
        {
            if( debug )
            {
                Log.d( CoreConfig.logTag, "PushNotificationObserverList - notify" );
            }

            // Objects that are not PushNotificationObserver are logged and skipped. The unchecked
            // cast of a_Data holds because onEventReceived builds the map with
            // PushNotificationStateKey keys.
            if( a_Observer instanceof PushNotificationObserver )
            {
                ((PushNotificationObserver) a_Observer).onStateChanged( (PushNotificationState) a_State,
                    (Map<PushNotificationStateKey, Object>) a_Data );
            }
            else
            {
                Log.e( CoreConfig.logTag,
                    "PushNotificationObserverList - notify - The observer is not of the good class." );
            }
        }
    }
}
