package com.vallevel.api.impl;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.IDeviceService;

import java.util.List;

/**
 * This class represents the ServiceConnection to the DeviceService.
 * Override function onServiceConnected to do this stuffs:
 * <br>- init local api instance object with IApiInstance.
 * <br>- Bind DeviceSevice to be notified of this state.
 * <br>- Register APIReceiver to allows API to raise DeviceService events.
 * <br> otherwise onServiceDisconnected to unbindService, unRegisterAPIReceiver and clean object.
 */
class DefaultApiLauncher$ServicePingConnection implements ServiceConnection {

	final DefaultApiLauncher launcher;
	
	/** constructor */
	DefaultApiLauncher$ServicePingConnection(DefaultApiLauncher launcher) {
		this.launcher = launcher;
	}
	
	/**
	 * Override function onServiceConnected.
	 * <br> init local api instance object with IApiInstance.
	 * <br> Bind DeviceSevice to be notified of this state.
	 * <br> Register APIReceiver to allows API to raise DeviceService events.
	 */
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {

		// Converts the binder before the null check below; the result is checked before use.
		IDeviceService _sService = IDeviceService.Stub.asInterface(service);
		
		if(CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "DefaultApiLauncher - onServiceConnected - " + className.getClassName());   
		}
		
        try { 
        	
        	if(service!= null) {
        		if(_sService != null) {
        			List<String> _listApiClass = _sService.getDeviceList();
        			IApiInstance _IApiInstance = null;
        			if(_listApiClass !=null && _listApiClass.size() > 0) {
        				// The map is emptied only when the service lists at least one class, so an
        				// empty list keeps old instances.
        				DefaultApiLauncher.apiInstances.clear();
						for(int i = 0; i < _listApiClass.size(); i++) {
							if(DefaultApiLauncher.debug) {
								Log.d(CoreConfig.logTag, "DefaultApiLauncher - onServiceConnected - Api launcher class " + _listApiClass.get(i));
							}
							// Each entry is loaded by name; one bad entry is logged and skipped
							// without stopping the others.
							if(!TextUtils.isEmpty(_listApiClass.get(i))) {
								try {
		       						Class<?> _Class = Class.forName(_listApiClass.get(i));
		       						// Needs a public no-argument constructor; the class must
		       						// implement IApiInstance or the cast fails.
		       						_IApiInstance = (IApiInstance) _Class.newInstance();
		       						if(_IApiInstance!=null) {
		       							_IApiInstance.initialize(this.launcher.context, this.launcher.serviceMode);
		       							// Instances with the same key replace each other, and the
		       							// last one in the list wins.
		       							DefaultApiLauncher.apiInstances.put(_IApiInstance.getKey(), _IApiInstance);
		       						}
		       					} catch(InstantiationException exception) {
		       						Log.e(CoreConfig.logTag, "DefaultApiLauncher - onServiceConnected - InstantiationException: " + exception);
		       					} catch (IllegalAccessException exception) {
		       						Log.e(CoreConfig.logTag, "DefaultApiLauncher - onServiceConnected - IllegalAccessException: " + exception);
		       					} catch (ClassNotFoundException exception) {
		       						Log.e(CoreConfig.logTag, "DefaultApiLauncher - onServiceConnected - The class '" + _listApiClass.get(i) + "' is not found: " + exception);
		       					} catch (RuntimeException exception) {
		       						Log.e(CoreConfig.logTag, "DefaultApiLauncher - onServiceConnected - The class '" + _listApiClass.get(i) + "' could not be loaded: " + exception);
		       					}   				
							}
						}			
        			} else {
    					Log.e(CoreConfig.logTag, "DefaultApiLauncher - onServiceConnected - NO API Launcher defined from service_factory!!!!!!! ");
    				}
        		} else {
					Log.e(CoreConfig.logTag, "DefaultApiLauncher - onServiceConnected - _demoteServiceInterface null ");
        		}
        	} else {
    			Log.e(CoreConfig.logTag, "DefaultApiLauncher - onServiceConnected - service null ");
        	}
        	
  			// Called even when loading failed, so the receiver is registered and the ping state is
  			// set anyway.
  			DefaultApiLauncher.manageServiceStarted(this.launcher);
		} catch (Exception _ae) {
			Log.e(CoreConfig.logTag,"DefaultApiLauncher - onServiceConnected - createInstance ", _ae);
		}
	}

	/**
	 * Bind DeviceService
	 */
	public final boolean bindPingService() {
		
		if(DefaultApiLauncher.debug) {
			Log.d(CoreConfig.logTag, "DefaultApiLauncher - start");
		}
		
		return DeviceServiceApi.bindService(this.launcher.context, this);
	}
	
	/**
	 * UnBind DeviceService
	 */
	public final void unbindPingService() {
		
		if(DefaultApiLauncher.debug) {
			Log.d(CoreConfig.logTag, "DefaultApiLauncher - stop");
		}
		
		DeviceServiceApi.unbindService(this.launcher.context, this);
	}
	
	/**
	 * Override function onServiceDisconnected.
	 * <br> UnBind DeviceSevice to be notified of this state.
	 * <br> UnRegister APIReceiver to allows API to raise DeviceService events.
	 */
	@Override
	public void onServiceDisconnected(ComponentName className) {
		
		if(CoreConfig.DEBUG) {
			Log.d(CoreConfig.logTag, "DefaultApiLauncher - onServiceDisconnected - " + className.getClassName()); 
		}
		
		// A lost connection goes through the same teardown as a stop result from the service.
		DefaultApiLauncher.manageServiceStopped(this.launcher);
	}
}
