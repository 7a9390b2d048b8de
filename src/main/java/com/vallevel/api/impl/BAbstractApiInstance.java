package com.vallevel.api.impl;

import android.content.Context;
import android.util.Log;

import com.vallevel.api.ApiException;
import com.vallevel.api.sync.launcher.ServiceObserver;
import com.vallevel.app.CoreConfig;

/**
 *	Abstract class implemented by each implementation of API.<br>
 *	It provides functions:
 *  <br><b>onServiceStarted</b>: notify observers when android' service has started
 *  <br><b>onServiceStopped</b>: notify observers when android' service has stopped and release resources
 */
public abstract class BAbstractApiInstance implements IApiInstance,  ServiceObserver{
 
	/**
	 * Follows the launcher's compile-time debug flag, so these logs are off unless that constant
	 * changes.
	 */
	private static final boolean debug = DefaultApiLauncher.debug;
	
	public Context context;	
	/**
	 * Observers of this API instance only, separate from the launcher's own observer list.
	 */
	public ServiceObserverList serviceObservers = new ServiceObserverList();
	
	/**
	 * Constructor
	 */
	public BAbstractApiInstance() {
		if(debug) {
			Log.d(CoreConfig.logTag, "BAbstractApiInstance");
		}
	}
	
	/**
	 * Release resources
	 */
	protected abstract void releaseResources();
	
	/* (non-Javadoc)
     * @see com.vallevel.api.sync.launcher.ServiceObserver#onServiceStopped()
     */
    @Override
    public void onServiceStopped() {
    	if(debug) {
    		Log.d(CoreConfig.logTag, "BAbstractApiInstance - onServiceStopped");
    	}
    	// Observers are told before resources are released, so they can still use the instance
    	// during the callback.
    	this.serviceObservers.notifyServiceStoppedObservers();
    	this.releaseResources();
    }
    
	/* (non-Javadoc)
     * @see com.vallevel.api.sync.launcher.ServiceObserver#onServiceStarted()
     */
    @Override
    public void onServiceStarted() {
    	if(debug) {
    		Log.d(CoreConfig.logTag, "BAbstractApiInstance - onServiceStarted");
    	}
    	this.serviceObservers.notifyServiceStartedObservers();
    }

    /**
     * Register listener of service's state.
     * 
     * @param a_ServiceObserver
     * @throws ApiException
     */
    public void registerServiceObserver(ServiceObserver a_ServiceObserver) throws ApiException {
    	
    	if(debug) {
    		Log.d(CoreConfig.logTag, "BAbstractApiInstance - registerServiceObserver");
    	}
    	
        if (a_ServiceObserver == null) {
            // A null observer is refused with error code 3, as in the launcher.
            throw new ApiException(3);
        }
        this.serviceObservers.registerServiceObserver(a_ServiceObserver);
    }

    /**
     *  Remove a listener of service's state.
     * 
     * @param a_serviceObserver
     * @throws ApiException
     */
    public void unregisterServiceObserver(ServiceObserver a_serviceObserver) throws ApiException {
    	
    	if(debug) {
    		Log.d(CoreConfig.logTag, "BAbstractApiInstance - unregisterServiceObserver");
    	}
    	
        if (a_serviceObserver == null) {
        	throw new ApiException(3);
        }
        this.serviceObservers.unregisterServiceObserver(a_serviceObserver);
    }
}
