package com.vallevel.api.impl;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.api.ApiException;
import com.vallevel.api.ApiInstance;
import com.vallevel.api.ApiInstanceKey;
import com.vallevel.api.sync.launcher.ServiceObserver;
import com.vallevel.api.sync.launcher.SyncException;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.IDeviceService;
import com.vallevel.service.impl.BAbstractDatabaseComponent;
import com.vallevel.sync.client.android.syncadapter.SyncAdapterApi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
*	This class provide general functions to start the device service.
*	<br> It creates the API instances declared by the service and notifies
*	observers of the service's state.
*/
public class DefaultApiLauncher implements ApiInstance {
	
	/**
	 * Single shared launcher; set to null when the service stops, so the next createInstance
	 * builds a new one.
	 */
	static DefaultApiLauncher instance;
	protected static final boolean debug = false;
	/**
	 * Number of open createInstance calls not yet closed; onExitUI is sent only when it falls to
	 * zero or below.
	 */
	static int instanceCount = 0;
	/**
	 * Filled when the ping service connects and cleared when it stops; shared by every launcher.
	 */
	static Map<ApiInstanceKey, IApiInstance> apiInstances = null;
	
	boolean pingConnected = false;
	boolean serviceStarted = false;
	/**
	 * Set by the constructor and cleared by startPingConnection; while true, manageServiceStopped
	 * does nothing.
	 */
	boolean pendingStop = false;
	
	int serviceMode;
	Context context;
   	private MyResultReceiver resultReceiver = null;
	APIReceiver apiReceiver = null;
	boolean apiReceiverRegistered = false;
	ServicePingConnection pingConnection = null;

	protected ServiceObserverList serviceObservers = new ServiceObserverList();

	/**
	 * Bind to ping service, register the API events receiver and notify
	 * observers that the service is started.
	 */
	static void manageServiceStarted(DefaultApiLauncher a_Launcher) {
		
		if(debug) {
			Log.d(CoreConfig.logTag, "DefaultApiLauncher - manageServiceStarted");
		}
		
		//Bind to ping service
		a_Launcher.startPingConnection();
		
		//Register API events receiver
		if(debug) {
			Log.d(CoreConfig.logTag, "DefaultApiLauncher - registerAPIReceiver");
		}
		// Checks both the reference and the flag so the receiver is registered only once however
		// often the service reports started.
		if(a_Launcher.apiReceiver==null && !a_Launcher.apiReceiverRegistered) {
			
			a_Launcher.apiReceiver = new APIReceiver(a_Launcher);
			IntentFilter intentFilter = new IntentFilter(DeviceServiceApi.getAction(a_Launcher.context, "send_api_event"));
			a_Launcher.context.registerReceiver(a_Launcher.apiReceiver, intentFilter);
			a_Launcher.apiReceiverRegistered = true;
		}
		
		//Acquaint other clients that service is launched
		if(!a_Launcher.serviceStarted && DefaultApiLauncher.apiInstances!=null && DefaultApiLauncher.apiInstances.size() > 0) {
			a_Launcher.notifyServiceStarted();
		}
	}

	/**
	 * Unregister the API events receiver, notify observers that the service
	 * is stopped, unbind the ping service and clean.
	 */
	static void manageServiceStopped(DefaultApiLauncher a_Launcher) {
		
		if(debug) {
			Log.d(CoreConfig.logTag, "DefaultApiLauncher - manageServiceStopped");
		}
		
		//Unbind ping service & clean
		if(!a_Launcher.pendingStop && a_Launcher.pingConnected) {
			a_Launcher.pingConnected = false;
			
			//Unregister API events receiver
			if(debug) {
				Log.d(CoreConfig.logTag, "DefaultApiLauncher - unregisterAPIReceiver");
			}
			if(a_Launcher.apiReceiver!=null && a_Launcher.apiReceiverRegistered) {
				a_Launcher.context.unregisterReceiver(a_Launcher.apiReceiver);
				a_Launcher.apiReceiver = null;
				a_Launcher.apiReceiverRegistered = false;
			}
			
			//Acquaint other clients that service is stopped.
			if(debug) {
				Log.d(CoreConfig.logTag, "DefaultApiLauncher - onServiceStopped");
			}
			a_Launcher.serviceObservers.notifyServiceStoppedObservers();
			// Cleared after observers are told, so a later start report can notify them again.
			a_Launcher.serviceStarted = false;
			
			for(ApiInstanceKey _ApiInstanceKey : DefaultApiLauncher.apiInstances.keySet()) {
				try {
					ServiceObserver _ServiceObserver = (ServiceObserver) DefaultApiLauncher.apiInstances.get(_ApiInstanceKey);
					if(_ServiceObserver!=null) {
						_ServiceObserver.onServiceStopped();
					}
				} catch (Exception _ae) {
					Log.e(CoreConfig.logTag, "DefaultApiLauncher - onReceiveResult - onReceive ACTION_SEND_API_EVENT ApiException", _ae);
				}
			}
			
			//Unbind service
			if(a_Launcher.pingConnection!=null) {
				a_Launcher.pingConnection.unbindPingService();
			}
			
			// Clearing the shared map and the instance reference makes the next createInstance
			// start from scratch.
			DefaultApiLauncher.apiInstances.clear();
			DefaultApiLauncher.instanceCount = 0;
			DefaultApiLauncher.instance = null;
		}
	}

	private DefaultApiLauncher(Context a_Context, int a_nServiceMode) throws ApiException {

		if(debug) {
			Log.d(CoreConfig.logTag, "DefaultApiLauncher");
		}
		
		this.context = a_Context;
		// Stays true until the service reports starting or started, so a stop report before then
		// is ignored.
		this.pendingStop = true;
		this.serviceMode = a_nServiceMode;
    	// Replaces the shared map on each construction, dropping instances from any earlier
    	// launcher.
    	DefaultApiLauncher.apiInstances = new HashMap<ApiInstanceKey, IApiInstance>();
		
		if(!this.pingConnected) {
			this.pingConnection = new ServicePingConnection(this);
			
			// Results are handled on the main looper, so the state callbacks run on the UI thread.
			this.resultReceiver = new MyResultReceiver(this, new Handler(this.context.getMainLooper()));
		}
	}

	/**
	 * Allows the operating system to call the intended service, create the instance.
	 * <br>The SDK ApiInstance must be closed with {@link #closeInstance}
	 * <br>To communicate with the service use the right SDK ApiInstance and with the function {@link #getInstanceByKey}
	 *
	 * @param a_Activity 	  Activity's context
	 * @param a_SType  the type of the service pack which is tested
	 * @param a_nServiceMode  Modes of service initialization	 
	 * @return an instance of this class
	 * @throws ApiException
	 */
    public static ApiInstance createInstance(Context a_Activity, int a_SType, int a_nServiceMode) throws ApiException {
    	
    	if(debug) {
    		Log.d(CoreConfig.logTag, "DefaultApiLauncher - createInstance");    		
    	}
    	
    	if(a_Activity == null) {
    		throw new ApiException(3);
    	}
    	
    	// The application context is kept so the launcher does not hold on to an activity; the
    	// given context is used only if that is null.
    	Context _Context = a_Activity.getApplicationContext();
        if ( DefaultApiLauncher.instance == null) {
        	//Init

        	if(_Context == null) {
        		_Context = a_Activity;
        	}
        	
        	if(CoreConfig.DEBUG) {
        		Log.d(CoreConfig.logTag, "DefaultApiLauncher - createInstance API launcher");
        	}
        	instance = new DefaultApiLauncher(_Context, a_nServiceMode);
        	//Init provider authorities
            BAbstractDatabaseComponent.initProviderAuthorities(a_Activity);
        }
        
        // Counted on every call, including calls that reuse the existing launcher; each must be
        // matched by closeInstance.
        DefaultApiLauncher.instanceCount++;
        
        if(debug) {
        	Log.d(CoreConfig.logTag, "DefaultApiLauncher - startService _iCountInstance " + DefaultApiLauncher.instanceCount);
        }
        
        // The service is asked to start on every call, even when the launcher already exists.
        DeviceServiceApi.startService(_Context, a_SType, a_nServiceMode, instance.resultReceiver);
        SyncAdapterApi.startService(_Context);
        
        return instance;
    }

    /**
     *	Closes an instance. When the last instance is closed and the service
     *	must not keep running, the service is notified that the UI exited.
     * 
     *	@param a_bKeepServiceRunning  true to keep the service running.
     * 
     *	@see #apiInstances
     */
    public static void closeInstance(Context a_Context, boolean a_bKeepServiceRunning) throws ApiException, SyncException {

        if(debug) {
            Log.d(CoreConfig.logTag, "DefaultApiLauncher - closeInstance a_bKeepServiceRunning " + a_bKeepServiceRunning);
        }
        
    	if(instance == null) {
       		throw new ApiException(1);
    	}
    	
    	if(a_Context == null) {
    		throw new ApiException(3);
    	}
    	
    	// Decremented before the keep-running check, so the count drops even when the service is
    	// kept running.
    	DefaultApiLauncher.instanceCount--;
    	
    	if(debug) {
        	Log.d(CoreConfig.logTag, "DefaultApiLauncher - closeInstance _iCountInstance " + DefaultApiLauncher.instanceCount);
        }
    	
    	if(!a_bKeepServiceRunning) {
    		if(DefaultApiLauncher.instanceCount <= 0) {
    			DeviceServiceApi.onExitUI(a_Context.getApplicationContext(), instance.resultReceiver);
    		}
    	}
    }
    
	/**
	 *	Returns the SDK API interface instance for the service
	 *
	 * 	@param a_ApiInstanceKey The ApiInstanceKey to return
	 * 
	 *	@return The SDK API interface instance for the a_ApiInstanceKey
	 *	@throws ApiException if no such a_ApiInstanceKey instance  
	 *
	 * 	@see #apiInstances	
	 */
    public static Object getInstanceByKey(ApiInstanceKey a_ApiInstanceKey) throws ApiException {
		
    	if(debug) {
    		Log.d(CoreConfig.logTag, "DefaultApiLauncher -  getInstance: a_ApiInstanceKey" + a_ApiInstanceKey);
    	}
    	
    	// The API key maps to the launcher itself, not to an entry in the map.
    	if(a_ApiInstanceKey == ApiInstanceKey.API) {
			return DefaultApiLauncher.getDefaultInstance();
		}
    	else {
	    	// Error code 1 is used both before any launcher exists and when the key is not in the
	    	// map.
	    	if(DefaultApiLauncher.apiInstances == null) {
	    		Log.e(CoreConfig.logTag, "DefaultApiLauncher -  getInstance: _listApiLauncherInstance NULL"); 
	    		throw new ApiException(1);
	    	}
	    	else if(DefaultApiLauncher.apiInstances.containsKey(a_ApiInstanceKey) == false) {
	    		Log.e(CoreConfig.logTag, "DefaultApiLauncher -  getInstance: _listApiLauncherInstance a_ApiInstanceKey not present a_ApiInstanceKey " + a_ApiInstanceKey); 
	    		throw new ApiException(1);
	    	}
			return DefaultApiLauncher.apiInstances.get(a_ApiInstanceKey);
    	}
	}
    
    /**
	 * Returns the launcher instance.
	 * 
	 * @return the ApiInstance of this launcher
	 * @throws ApiException
	 */
	public static ApiInstance getDefaultInstance() throws ApiException {
		
		if(debug) {
    		Log.d(CoreConfig.logTag, "DefaultApiLauncher -  getInstance:");
    	}
		
		if(DefaultApiLauncher.instance == null) {
    		Log.e(CoreConfig.logTag, "DefaultApiLauncher -  getInstance: _instance NULL"); 
    		throw new ApiException(1);
		}
		return DefaultApiLauncher.instance;
	}
    
    /**
     *  Notify listeners when service is started.
     *  Set serviceStarted to true.
     *  
     *  @see #serviceStarted
     */
    final void notifyServiceStarted() {
    	
    	if(debug) {
    		Log.d(CoreConfig.logTag, "DefaultApiLauncher - onServiceStarted");
    	}
    	
		Iterator<ApiInstanceKey> _iterator = DefaultApiLauncher.apiInstances.keySet().iterator();
		// A single try around the loop, so one failing instance stops the remaining instances from
		// being told.
		try {
			while (_iterator.hasNext()) {
				ApiInstanceKey _ApiInstanceKey = _iterator.next();
				ServiceObserver _ServiceObserver = (ServiceObserver) DefaultApiLauncher.apiInstances.get(_ApiInstanceKey);
				if(_ServiceObserver!=null) {
					_ServiceObserver.onServiceStarted();
				}
			}
		} catch (Exception _ae) {
			Log.e(CoreConfig.logTag, "DefaultApiLauncher - onReceiveResult - onReceive ACTION_SEND_API_EVENT ApiException", _ae);
		}
		
    	this.serviceObservers.notifyServiceStartedObservers();
    	this.serviceStarted = true;
    }
    
    /**
     * Registers a listener of service's state
     * After registration, if service already started, SDK call {@link #notifyServiceStarted()}
     * 
     * @param a_ServiceObserver to be informed of the service's state
     * @throws ApiException
     * 
     * @see #serviceObservers
     */
    @Override
    public void registerServiceObserver(ServiceObserver a_ServiceObserver) throws ApiException {
    	
    	if(debug) {
    		Log.d(CoreConfig.logTag, "DefaultApiLauncher - registerServiceObserver");
    	}

        if (a_ServiceObserver == null) {
            throw new ApiException(3);
        }
        this.serviceObservers.registerServiceObserver(a_ServiceObserver);
        
        // A late observer is told at once if the service is connected, but every API instance is
        // notified again too.
        if(this.pingConnected && DefaultApiLauncher.apiInstances!=null && DefaultApiLauncher.apiInstances.size() > 0) {
        	this.notifyServiceStarted();
        }
    }

 
    /**
     * Removes a listener from service's state
     * 
     * @param a_serviceObserver     a listener obj
     * @throws ApiException
     * 
     * @see #serviceObservers
     */
    @Override
    public void unregisterServiceObserver(ServiceObserver a_serviceObserver) throws ApiException {
    	
    	if(debug) {
    		Log.d(CoreConfig.logTag, "DefaultApiLauncher - unregisterServiceObserver");
    	}
    	
        if (a_serviceObserver == null) {
        	throw new ApiException(3);
        }
        this.serviceObservers.unregisterServiceObserver(a_serviceObserver);
    }
        
    
    /**
     * Enable or disable logs
     * 
     * @param a_Context         The context to use
     * @param a_DebugActivated  true: Activate logs
     * 
     * @see com.vallevel.app.CoreConfig#setDebug(boolean)
	 */
	public static void enableLogs(Context a_Context, boolean a_DebugActivated) {

		if(debug) {
    		Log.d(CoreConfig.logTag, "DefaultApiLauncher - enableLogs a_DebugActivated " + a_DebugActivated);
    	}
		
		CoreConfig.setDebug(a_DebugActivated);
		
		DeviceServiceApi.enableServiceLogs(a_Context, a_DebugActivated);
	}

	/**
	 * Enable or Disable recording of Http packets from the incomming/outgoing com through the Library
	 *
	 * @param a_bHttpPacketsLogsActivated  boolean
	 */
	public static void enableHttpPacketsLogs(Context a_Context, boolean a_bHttpPacketsLogsActivated)
	{
		if(debug) {
    		Log.d(CoreConfig.logTag, "DefaultApiLauncher - enableHttpPacketsLogs a_LogsHttpPacketsActivated " + a_bHttpPacketsLogsActivated);
    	}
		
		CoreConfig.setEnabled(a_bHttpPacketsLogsActivated);
		
		DeviceServiceApi.enableHttpPacketsLogs(a_Context, a_bHttpPacketsLogsActivated);		
	}
	
	/**
	 * Bind DeviceService, to be notified of service's state.
	 *
	 */
	final void startPingConnection() {
		if(debug) {
			Log.d(CoreConfig.logTag, "DefaultApiLauncher - manageServiceStartedPingConnection");
		}

		//Bind DeviceService to be notified of service's state
		if(!this.pingConnected) {
			// Guarded by pingConnected, so repeated starting and started reports bind only once.
			this.pendingStop = false;
			this.pingConnected = true;
			this.serviceStarted = false;
			if(this.pingConnection != null) {
				this.pingConnection.bindPingService();
			}
		}
	}
	

	/**
	 * Receives the API events sent by the service and forwards them
	 * to the API instance named in the event.
	 */
	static class APIReceiver extends BroadcastReceiver {

		final DefaultApiLauncher launcher;

		/* constructor */
		APIReceiver(DefaultApiLauncher launcher) {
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

	/**
	 * Result receiver for the service's state: starting, started and stopped.
	 */
	@SuppressLint("ParcelCreator")
	public static class MyResultReceiver extends ResultReceiver {

		/**
		 * The launcher whose state this receiver updates; fixed at construction.
		 */
		final DefaultApiLauncher launcher;

		/* constructor */
		public MyResultReceiver(DefaultApiLauncher launcher, Handler handler) {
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

	/**
	 * This class represents the ServiceConnection to the DeviceService.
	 * Override function onServiceConnected to do this stuffs:
	 * <br>- init local api instance object with IApiInstance.
	 * <br>- Bind DeviceSevice to be notified of this state.
	 * <br>- Register APIReceiver to allows API to raise DeviceService events.
	 * <br> otherwise onServiceDisconnected to unbindService, unRegisterAPIReceiver and clean object.
	 */
	static class ServicePingConnection implements ServiceConnection {

		final DefaultApiLauncher launcher;
	
		/** constructor */
		ServicePingConnection(DefaultApiLauncher launcher) {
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
}
