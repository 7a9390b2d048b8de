package com.vallevel.api.impl;

import android.util.Log;

import com.vallevel.api.sync.launcher.ServiceObserver;
import com.vallevel.app.CoreConfig;

import java.util.Map;

/**
 * The class which manages a list of service observer instances and allows to notify them.
 */
public class ServiceObserverList extends AbstractObserverList
{
    /**
     * The debug log allowed or not.
     */
    private static final boolean debug = DefaultApiLauncher.debug;

    /**
     * Indicates whether the service is started or not.
     */
    public boolean started = false;

    /**
     * The different states of the service.
     */
    enum ServiceState
    {
        /**
         * Service is started.
         */
        SERVICE_STATE_STARTED,
        /**
         * Service is stopped.
         */
        SERVICE_STATE_STOPPED
    }

    /**
     * Registers a new observer on any service state changed as stared or stopped.
     * If a_Observer is null, the method silently fails.
     * 
     * @param a_Observer The observer to add to the list.
     */
    final public void registerServiceObserver( final ServiceObserver a_Observer )
    {
        if( debug )
        {
            Log.d( CoreConfig.logTag, "ServiceObserverList - registerServiceObserver" );
        }

        if( a_Observer != null )
        {
            // Registration happens before the catch-up call, so a start notification arriving in
            // between may reach this observer twice.
            this.addObserver( a_Observer );

            // A late observer is told at once that the service already runs, so it never waits for
            // a start event that was sent before it joined.
            if( this.started == true )
            {
                a_Observer.onServiceStarted();
            }
        }
    }

    /**
     * Removes a service observer from the list.
     * If a_Observer is null, the method silently fails.
     * 
     * @param a_Observer The observer to remove from the list.
     */
    final public void unregisterServiceObserver( final ServiceObserver a_Observer )
    {
        if( debug )
        {
            Log.d( CoreConfig.logTag, "ServiceObserverList - unregisterServiceObserver" );
        }

        if( a_Observer != null )
        {
            this.removeObserver( a_Observer );
        }
    }

    /**
     * Notifies the observers registered, as the service is started.
     */
    final public void notifyServiceStartedObservers()
    {
        if( debug )
        {
            Log.d( CoreConfig.logTag, "ServiceObserverList - notifyServiceStartedObservers" );
        }

        // The flag is set before notifying, so an observer registering from inside a callback sees
        // the service as started and gets its catch-up call.
        this.started = true;

        this.notifyObservers( ServiceState.SERVICE_STATE_STARTED, null );
    }

    /**
     * Notifies the observers registered, as the service is stopped.
     */
    final public void notifyServiceStoppedObservers()
    {
        if( debug )
        {
            Log.d( CoreConfig.logTag, "ServiceObserverList - notifyServiceStoppedObservers" );
        }

        // Cleared before notifying, so observers registering during the stop callbacks are not
        // told the service is started.
        this.started = false;

        this.notifyObservers( ServiceState.SERVICE_STATE_STOPPED, null );
    }

    /**
     * @see com.vallevel.api.impl.AbstractObserverList#notifyObserver(Object, Object, Map)
     */
    @Override
    final public void notifyObserver( final Object a_Observer, final Object a_State, final Map<? extends Object, Object> a_Data )
    {
        if( a_Observer != null )
        {
            if( a_Observer instanceof ServiceObserver )
            {
                if( a_State != null )
                {
                    // Only ServiceState values may be passed as a state here; any other non-null
                    // type fails this cast with a ClassCastException.
                    final ServiceState a_ServiceState = (ServiceState) a_State;

                    // States other than the two listed fall through silently and notify nothing.
                    switch( a_ServiceState )
                    {
                    case SERVICE_STATE_STARTED:
                        ((ServiceObserver) a_Observer).onServiceStarted();
                    break;
                    case SERVICE_STATE_STOPPED:
                        ((ServiceObserver) a_Observer).onServiceStopped();
                    break;
                    }
                }
                else
                {
                    Log.e( CoreConfig.logTag, "ServiceObserverList - notify - The a_State is valid." );
                }
            }
            else
            {
                Log.e( CoreConfig.logTag, "ServiceObserverList - notify - The observer is not of the good class." );
            }
        }
        else if( CoreConfig.DEBUG )
        {
            Log.w( CoreConfig.logTag, "ServiceObserverList - notify - The observer is null." );
        }

    }
}
