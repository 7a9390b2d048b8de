package com.vallevel.api.impl;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.vallevel.app.CoreConfig;

/**
 * Result receiver for the service's state: starting, started and stopped.
 */
@SuppressLint("ParcelCreator")
public class DefaultApiLauncher$MyResultReceiver extends ResultReceiver {

	/**
	 * The launcher whose state this receiver updates; fixed at construction.
	 */
	final DefaultApiLauncher launcher;

	/* constructor */
	public DefaultApiLauncher$MyResultReceiver(DefaultApiLauncher launcher, Handler handler) {
		super(handler);
		this.launcher = launcher;
	}

	/**
	 * Override to receive result.
	 * Start the ping connection or manage service started / stopped.
	 */
	@Override
	protected void onReceiveResult(int a_ResultCode, Bundle resultData) {
		
		if(DefaultApiLauncher.debug) {
			Log.d(CoreConfig.logTag, "DefaultApiLauncher - onReceiveResult - a_ResultCode = " + a_ResultCode);
		}
		
		//Service starting
	    if(a_ResultCode == 1) {
	    	
	    	// Starting only binds the ping service; observers are not told until started or
	    	// connected.
	    	this.launcher.startPingConnection();
	    	
	    }
	    //Service started
	    else if(a_ResultCode == 2) {
	    	
	    	DefaultApiLauncher.manageServiceStarted(this.launcher);
			
	    } 
	    //Service stopped
	    else if(a_ResultCode == 3) {
	    	
	    	DefaultApiLauncher.manageServiceStopped(this.launcher);
	    }
	}
}
