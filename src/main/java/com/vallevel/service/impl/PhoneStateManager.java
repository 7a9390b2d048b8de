/*
 * Tracks SIM, network, media storage and shutdown state for a service component and passes changes
 * on to registered IPhoneStateListener callbacks. onCreate reads three boolean flags from the
 * service parameters and registers one broadcast receiver for SIM, media and shutdown intents.
 * When telephony is present it also registers a telephony listener for service state and signal
 * strength; it always registers with the shared network event source when that is available, then
 * evaluates the SIM once. SIM handling compares the current SIM serial with the one kept in shared
 * preferences to decide whether the SIM was swapped, broadcasts that result and stores an internal
 * country code taken from the operator MCC. Callers read state and add listeners through
 * PhoneStateShareObject, which reads the outer manager's fields directly. onDestroy removes the
 * registrations and nulls the service references, so the component must not be used afterwards.
 */
package com.vallevel.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractServiceComponent;
import com.vallevel.service.DeviceService;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.IDatabaseComponent;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.ShareObject;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.Utils;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * PhoneStateManager - manages phone states such as SIM, network and media storage
 */
public class PhoneStateManager extends BAbstractServiceComponent implements NetworkManager.NetworkEventListener
{
    public static final String          NAME                     = "PhoneStateManager"; 

    private static final String         TAG						 = "PhoneStateManager - ";
    /**
     * Gates the verbose Log calls throughout this class; errors are logged regardless of this
     * flag.
     */
    static final boolean                LOCAL_DEBUG              = DeviceService.LOCAL_DEBUG;

    /**
     * System intent action for SIM state changes, matched case-insensitively in
     * mBroadcastReceiver; it is only registered when telephony is present.
     */
    public static final String  ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
    /**
     * Key under which onCreate builds the PhoneStateShareObject that getShareObject returns.
     */
    public static final String 	PHONESTATE_SHARE_OBJECT  = "PhoneStateShareObject";

    public static final String	PARAM_INTENT_SIM_ID		 = "sim_id"; 
   
    public final static int     SIM_MCC_US                 = 310;

    public final static int     SIM_MCC_Canada             = 302;

    /**
     * Three-character MCC prefixes compared against the first three characters of the SIM operator
     * string in sendSimMcc to pick one of the internal country codes below.
     */
    public static final String  SIM_MCC_208                = "208";
    public static final String  SIM_MCC_214                = "214";
    public static final String  SIM_MCC_234                = "234";
    public static final String  SIM_MCC_260                = "260";
    public static final String  SIM_MCC_647                = "647";

    /**
     * Internal country codes that sendSimMcc persists under PREFS_SIM_MCC; 0 also serves as the
     * default read back when nothing has been stored yet.
     */
    protected final static int   SIM_MCC_UNKNOWN 			= 0; 
    
    protected final static int   SIM_MCC_FR       		 = 1; 
    protected final static int   SIM_MCC_UK       		 = 2; 
    protected final static int   SIM_MCC_ES       		 = 3; 
    protected final static int   SIM_MCC_OTHER       	 = 4; 

    // Debug
    public static final int     DEBUG_SIM_MCC_VALUE          = 208;
    public static final int     DEBUG_SIM_MNC_VALUE          = 1;
    public static final String  EMULATOR_MCC_MNC             = "310260";

    /**
     * MESSAGE_SIM_SWAP is the extra key that sendSimSwap puts on the ACTION_SIM_READY_RESULT
     * broadcast, carrying the boolean swap flag.
     */
    public static final String MESSAGE_SIM_NUMBER            = "simnumber";
    public static final String MESSAGE_SIM_SWAP              = "simswap";
    public static final String MESSAGE_SIM_NETWORK           = "simNetwork";
    public static final String MESSAGE_SIM_MCC_MNC           = "simMccMnc";
    public static final String MESSAGE_SIM_COUNTRY           = "simCountry";
    public static final String  ACTION_SIM_READY_RESULT      = "service.impl.PhoneStateManager.simready";

    /**
     * Private preferences file holding the last recorded SIM serial (PREFS_SRV_SIM_NUMBER) and the
     * last country code (PREFS_SIM_MCC), so that swap and country checks survive restarts.
     */
    private static final String PREFS_FILE_NAME                = "phonestatemanagerprefsfile";
    protected static String     PREFS_SRV_SIM_NUMBER    	   = "SimNumber";
    
    protected static final String PREFS_SIM_MCC                = "simmcc";

    /**
     * Set once an ACTION_SHUTDOWN broadcast arrives; from then on onSimStateChanged returns
     * immediately.
     */
    boolean                     _bIsShutdown;
    protected Context           _context;

    /**
     * True after onCreate has registered the receivers; it ensures onDestroy unregisters only once
     * and only when registration happened.
     */
    protected boolean           _registered;
    /**
     * Serial recorded in preferences by an earlier run, or "" when none; the current serial is
     * compared with it to detect a swap.
     */
    protected String            _oldSimNumber     = null;

	/**
	 * Serial read from the SIM the first time manageSimState sees a ready SIM; it is null until
	 * then.
	 */
	protected String            _simNumber        = null;
    /**
     * Configuration flags read from the service parameters in onCreate; a missing key leaves the
     * flag false.
     */
    protected boolean           _debugSimMcc     = false ;
    protected boolean           _saveNewSimNumberOnSwap     = false ;
    protected boolean           _simulateSimSwap  = false; // Allow to simulate a SIM Swap. Not used normally.

    
	/**
	 * True once a non-empty serial has been read; it stops manageSimState from reading it again
	 * until an absent or not-ready SIM state resets it.
	 */
	protected boolean           _simNumberReady;
    /**
     * Result of the last swap check, published through isSimSwapped and sendSimSwap.
     */
    protected boolean           _simSwap;

    /**
     * True once the operator MCC+MNC has been read and turned into a country code; it is reset
     * like _simNumberReady.
     */
    protected boolean           _simMccReady;
    /**
     * Operator string from getSimOperator; its first three characters are the MCC that sendSimMcc
     * inspects.
     */
    protected String            _simMccMnc;
    protected WifiManager       _wifiManager;

    protected ConnectivityManager	_connectivityManager;;

    /**
     * Shared network event source looked up in onCreate; this manager registers itself there to
     * receive networkConnected and networkSwitch calls.
     */
    protected NetworkManager.INetworkEventRegister _networkEventRegister;
    
    /**
     * Listeners notified of every phone, SIM, media and mobile-network change; it stays null until
     * late in onCreate, so each notification loop checks for null.
     */
    protected List<IPhoneStateListener> _phoneStateListenerList = null;
    protected TelephonyManager          _telManager;

    /**
     * False when there is no TelephonyManager or its phone type is PHONE_TYPE_NONE; in that case
     * neither the SIM receiver nor the telephony listener is registered.
     */
    private boolean             _isTelephonyActivated  = true;
    
    protected PhoneStateShareObject	_phoneStateShareObject;
    // A preference manager used to remember data
    SharedPreferencesManager _sharedPreferencesManager = null;


    private PhoneStateListener _phoneStateListener = null;
    /**
     * Last service state reported by the telephony listener; a callback notifies listeners only
     * when the new state differs from this value.
     */
    int                        _phoneState         = 0;

    protected int				_networkSignalStrength = 0;	// GSM signal strength, or CDMA dBm

    /**
     * Media Storage state.
     * @return media storage state.
     */
    public static boolean isMediaStorageAvailable()
    {
    	// Reports whether external storage is currently mounted for read and write.
    	boolean available = false;
        try {
        	String state = Environment.getExternalStorageState();
        	if (LOCAL_DEBUG)
        		Log.i(CoreConfig.logTag, TAG + "isMediaStorageAvailable state " + state);
        	
        	// Only MEDIA_MOUNTED counts; for example MEDIA_MOUNTED_READ_ONLY or MEDIA_REMOVED give
        	// false.
        	if (Environment.MEDIA_MOUNTED.equals(state))
        	{
        		available = true;
        	}
        	else
        	{
        		if (LOCAL_DEBUG)
        			Log.i(CoreConfig.logTag, TAG + "isMediaStorageAvailable NOT available " + state);
        	}
            
		} catch (Throwable e) {
	        // Any failure while querying the storage state is logged and reported as unavailable.
	        Log.e(CoreConfig.logTag, TAG + "isMediaStorageAvailable Throwable NOT available " + e.getMessage(), e);
        }
        return available;
    }

    /**
     * Callbacks a client receives after registering through
     * PhoneStateShareObject.registerPhoneState; each callback runs on the thread that delivered
     * the underlying event.
     */
    public interface IPhoneStateListener
    {

        void onMediaStorageStateChanged(boolean status);

        void onPhoneStateChanged(int phoneState);

        void onSimStateChanged(String simSerial);

        void onSimSwap(boolean swap);

        void onNetworkMobileConnected();
    }
    
    public interface IPhoneState
    {
    }
    
    /**
     * Client-facing view of this manager; as an inner class it reads the outer fields directly, so
     * its results follow the manager's current state.
     */
    public class PhoneStateShareObject extends ShareObject implements IPhoneState
    {
        public boolean getWifi()
        {
            return isWifi();
        }

        public boolean getRoaming()
        {
            return isRoaming();
        }

        public boolean isConnected()
        {
        	// Reports false when no network event source was found in onCreate.
        	return ((_networkEventRegister != null) ? _networkEventRegister.isNetworkConnected() : false );
        }
        

        public boolean getSimSwapped()
        {
            return isSimSwapped();
        }
        
        public String getIMSI()
        {
        	return retrieveImsi();
        }
        
        public boolean isMediaStorageAvailable()
        {
            return PhoneStateManager.hasMediaStorage();
        }
        
        public void registerPhoneState(IPhoneStateListener phoneStateListener)
        {
            if (LOCAL_DEBUG)
                Log.w(CoreConfig.logTag, TAG + "registerPhoneState");

            // The list is an ArrayList, so registering the same listener twice adds it twice and
            // it is then notified twice for each event.
            if (_phoneStateListenerList != null)
            {
                if (phoneStateListener != null)
                {
                    if (!_phoneStateListenerList.add(phoneStateListener))
                        Log.e(CoreConfig.logTag, TAG + "registerPhoneState FAILED to add event listener");
                }
                else
                    Log.e(CoreConfig.logTag, TAG + "registerPhoneState FAILED listener null");
            }
            else
                Log.e(CoreConfig.logTag, TAG + "registerPhoneState FAILED _phoneStateListenerList null");
        }

        public void unregisterPhoneState(IPhoneStateListener phoneStateListener)
        {
            if (LOCAL_DEBUG)
                Log.w(CoreConfig.logTag, TAG + "unregisterPhoneState");           
            if (_phoneStateListenerList != null)
            {
                if (phoneStateListener != null)
                {
                    // remove takes out only the first matching entry, while passing null clears
                    // every registered listener.
                    if (!_phoneStateListenerList.remove(phoneStateListener))
                        Log.i(CoreConfig.logTag, TAG + "unregisterPhoneState FAILED to remove event listener");
                }
                else
                    // Clear all the list
                	_phoneStateListenerList.clear();
            }
            else
                Log.i(CoreConfig.logTag, TAG + "unregisterPhoneState FAILED _phoneStateListenerList null");
        }
        
        /**
         * @return true if airplane mode is set false otherwise
         */
        public boolean isAirplaneEnabled()
        {
        	return isAirplaneModeOn(_context);
        }

        /**
         * read the previous sim number from persistence storage
         */
        public String getPreviousSimNumber()
        {
            // Returns "" when no serial has been saved yet; the value changes only when setSimSwap
            // saves a new serial.
            return _sharedPreferencesManager.getString(PREFS_SRV_SIM_NUMBER, "");
        }

        public boolean isNetworkConnected()
        {
        	return PhoneStateManager.this.isNetworkConnected();
        }

        public String getNetWorkType()
        {
        	return PhoneStateManager.this.getNetWorkType();
        }

        public boolean enableWifi()
        {
        	return PhoneStateManager.this.enableWifi();        	
        }

        public int getGsmSignalStrength()
        {
        	// Raw value from the last signal strength callback: the GSM reading on GSM networks,
        	// the CDMA dBm value otherwise, or 0 before any callback.
        	return _networkSignalStrength;
        }

        public String getLocaleMcc()
        {
            return Utils.getLocaleFromMcc(_context, _simMccMnc);
        }

        public String getTimeZone()
        {
            return Utils.getTimeZoneId(_context);
        }

        /**
         * Constructor
         * @param name : the key associated to the object
         * @param object : the object
         */
        public PhoneStateShareObject( String name, Object object)
        {
            // The outer manager is passed as the shared object, so holders of this share object
            // can reach it.
            super(name, object);
        }
    }

    @Override
    /**
     * onCreate
     */
    public void onCreate(IServiceManager manager, ServiceParserConfig.TServiceParameters parameters, Map<String,ShareObject> shareObjectDico)
    {
        if (LOCAL_DEBUG)
            Log.d(CoreConfig.logTag, TAG + "onCreate");
        
        // The base class is set up first, before the manager itself is read for its context.
        super.onCreate(manager, parameters, shareObjectDico);

        _context = manager.getContext();
        // Prefs files name for this service
        _sharedPreferencesManager = new SharedPreferencesManager(_context, PREFS_FILE_NAME);
        
        try
        {
            // Extract parameter    
            if (parameters != null)
            {                  
                // Boolean.parseBoolean gives false for null, so each flag is false unless its
                // parameter is present and equal to "true", ignoring case.
                _saveNewSimNumberOnSwap = Boolean.parseBoolean(parameters.get("SaveNewSimNumberOnSwap"));
                _debugSimMcc = Boolean.parseBoolean(parameters.get("DebugSimMcc"));

                _simulateSimSwap = Boolean.parseBoolean(parameters.get("SimulateSimSwap"));

            }

            // Check if the telephony is available to get TELEPHONY_SERVICE invoked
            // If not We don't do any listening
            _isTelephonyActivated = true;

            _telManager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
            // A device without a telephony service, or one whose phone type is NONE, is treated as
            // having no SIM; the later SIM steps still run but query a missing or idle telephony
            // state.
            if ((_telManager == null) || (_telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
            {
            	if (CoreConfig.DEBUG)
                    Log.d(CoreConfig.logTag, TAG + "onCreate: the phone does not support sim card.");
                _isTelephonyActivated = false;
            }

            // Network connection interface so we get the notification of network event
            _networkEventRegister = (NetworkManager.INetworkEventRegister)shareObjectDico.get("NetworkShareObject");
            // Registration lets networkConnected and networkSwitch be called when the connection
            // changes; without the shared object, mobile-connection callbacks are never sent.
            if (_networkEventRegister != null)
                _networkEventRegister.registerEventListener(this);

            if (_isTelephonyActivated)
            {
                // The same receiver instance is registered three times with different filters;
                // onReceive tells the intents apart by their action.
                IntentFilter intentFilterSim = new IntentFilter(ACTION_SIM_STATE_CHANGED);
                _context.registerReceiver(mBroadcastReceiver, intentFilterSim);

                // Service state changes go to listeners, while signal strength is only cached for
                // getGsmSignalStrength.
                _phoneStateListener = new PhoneStateListener()
                {
                    public void onServiceStateChanged(ServiceState serviceState)
                    {
                        try
                        {
                            int newServiceState = serviceState.getState();
                            // Repeated reports of the same state are filtered out, so listeners
                            // see only transitions.
                            if (newServiceState != _phoneState)
                            {
                                _phoneState = newServiceState;

                                if (_phoneStateListenerList != null)
                                {
                                    for (IPhoneStateListener listener:_phoneStateListenerList)
                                    {
                                        if (listener != null)
                                            listener.onPhoneStateChanged(_phoneState);
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                        	Log.e(CoreConfig.logTag, TAG + "onServiceStateChanged: Exception ", e);
                        }
                    }

                    // get the signal strength
                    public void onSignalStrengthsChanged(SignalStrength signalStrength)
                    {
                        super.onSignalStrengthsChanged(signalStrength);
                        try {
                        	// GSM and CDMA report strength in different units, so the stored
                        	// number depends on the network type of the last callback.
                        	if (signalStrength.isGsm())
                        		_networkSignalStrength = signalStrength.getGsmSignalStrength();
                        	else
                        		_networkSignalStrength = signalStrength.getCdmaDbm();
						} catch (Exception e) {
                        	Log.e(CoreConfig.logTag, TAG + "onSignalStrengthsChanged: Exception ", e);
						}
                    }
                };
                // Both events are combined in one listen call, because each call replaces the
                // listener's event mask.
                _telManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
            }

            // Created after the telephony listener is registered; callbacks arriving before this
            // line find the list null and skip notification.
            _phoneStateListenerList = new ArrayList<IPhoneStateListener>();

            // The SD card state is detected by this way
            _phoneStateShareObject = new PhoneStateShareObject(PHONESTATE_SHARE_OBJECT, this);

            IntentFilter intentFilterSDCard = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);            
            intentFilterSDCard.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // Media mount intents carry a file URI, so the filter needs the "file" data scheme or
            // it would not match them.
            intentFilterSDCard.addDataScheme("file");
            _context.registerReceiver(mBroadcastReceiver, intentFilterSDCard);

            //Information on device shutdown
            IntentFilter intentFilterShut = new IntentFilter(Intent.ACTION_SHUTDOWN);
            // A shutdown broadcast sets _bIsShutdown so that later SIM events are ignored while
            // the device stops.
            _context.registerReceiver(mBroadcastReceiver, intentFilterShut);

            _registered = true;
            
            _wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
            _connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
            
            // Record old Sim number (if exists)
            _oldSimNumber = _sharedPreferencesManager.getString(PREFS_SRV_SIM_NUMBER, "");
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.logTag, TAG + "onCreate: current recorded SIM: "+_oldSimNumber);
            // Reads the country code stored by a previous run; -1 means the key is absent.
            int simmcc_old = _sharedPreferencesManager.getInt(PREFS_SIM_MCC, -1);
            if (simmcc_old != -1)
            {
            	_sharedPreferencesManager.putInt(PREFS_SIM_MCC, simmcc_old);
            	_sharedPreferencesManager.remove(PREFS_SIM_MCC);
            	_sharedPreferencesManager.commit();
            }
            
            // Manage SIM state
            manageSimState(); 
        }
        catch (Exception e)
        {
            // Any failure during setup is only logged, so the component can be left partly
            // initialised, for example with a null listener list.
            Log.e(CoreConfig.logTag, TAG + "create, Exception ", e);
        }
    }

    /**
     * close interface
     */
    public void onDestroy()
    {
        if (LOCAL_DEBUG)
            Log.d(CoreConfig.logTag, TAG + "close");

        if (_registered)
        {
            // unregisterReceiver removes every filter registered for this receiver, covering the
            // SIM, media and shutdown registrations in one call.
            _context.unregisterReceiver(mBroadcastReceiver);
            if ((_telManager != null) && (_phoneStateListener != null))
                _telManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE);
            _registered = false;
        }

        if (_networkEventRegister != null)
        {
            // Unregistering before nulling the reference stops further network callbacks into this
            // destroyed instance.
            _networkEventRegister.unregisterEventListener(this);
            _networkEventRegister = null;
        }

        // The receiver is nulled only after it was unregistered above, because unregistering needs
        // the same instance that was registered.
        mBroadcastReceiver = null;
        _phoneStateListener = null;
        _telManager = null;
        _connectivityManager = null;
        _wifiManager = null;
        _sharedPreferencesManager = null;
        _phoneStateShareObject = null;
        _context = null;
    }

    /**
     * getShareObject
     */
    public ShareObject getShareObject() {return _phoneStateShareObject;}
    
    /**
     * onBind
     */
    public Object onBind(Intent intent) {return null;}

    /**
     * getDatabaseComponents
     */
    public List<IDatabaseComponent> getDatabaseComponents(){return null;}

    /**
     * onStart
     */
    public void onStart(Bundle savedInstanceState){}

    /**
     * isStarted
     */
    public boolean isStarted() {return true;}

    /**
     * backGroundRequired
     */
    public boolean backGroundRequired(){return false;}
	
    /**
     * onNewCommand
     */
    public void onNewCommand(Intent intent)
    {
        if (LOCAL_DEBUG)
            Log.d(CoreConfig.logTag, TAG + "onNewCommand");
    }

    /**
     * onSimStateChanged
     */
    protected final void onSimStateChanged()
    {
        // Handles a SIM state broadcast: listeners are told the current serial only when the SIM
        // is ready or absent, then manageSimState runs in every case to update swap and country
        // data.
        if (LOCAL_DEBUG)
            Log.d(CoreConfig.logTag, TAG + "onSimStateChanged");

        // If we're stopping, just quit now
        if (_bIsShutdown)
        {
        	Log.i(CoreConfig.logTag, TAG + "onSimStateChanged: device is stopping, abort.");
            return ;
        }

        if (_telManager != null)
        {
            // getSimState reports a ready SIM that has no serial as unknown, so such a SIM does
            // not notify listeners here.
            int simState = getSimState();

            // Only continue if SIM state is ready or absent
            if ( (simState == TelephonyManager.SIM_STATE_READY)
            	  || (simState == TelephonyManager.SIM_STATE_ABSENT) )
            {
                if (LOCAL_DEBUG)
                    Log.d(CoreConfig.logTag, TAG + "called onSimStateChanged interface");
    
                if (_phoneStateListenerList != null)
                {
                    for (IPhoneStateListener listener:_phoneStateListenerList)
                    {
                        if (listener != null)
                        {
                            try {
                                // Each listener gets the serial read at that moment, which is null
                                // or empty when the SIM is absent; an exception in one listener
                                // does not stop the others.
                                listener.onSimStateChanged(_telManager.getSimSerialNumber());
    						} catch (Exception e) {
    				        	Log.e(CoreConfig.logTag, TAG + "onSimStateChanged Exception ", e);
    						}
                        }
                    }
                }
            }
            else
                if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "SIM state not ready or absent, so bypass");
        }
        // Detect sim state (check if swap)
        manageSimState();
    }
    
    // BroadcastReceiver to get sim state, media storage and shutdown messages
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        /*
         * (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        public void onReceive(Context c, Intent intent)
        {
        	// Actions are matched in order; anything that is neither SIM, media nor shutdown is
        	// ignored.
        	if (intent.getAction().equalsIgnoreCase(ACTION_SIM_STATE_CHANGED) )
            {
                onSimStateChanged();
            }
            else
                if (intent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED)
                || intent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED))
                {
                    if (CoreConfig.DEBUG)
                        Log.d(CoreConfig.logTag, TAG + "MediaStorage State has changed ...");
                    
                    if (_phoneStateListenerList != null)
                    {
                        for (IPhoneStateListener listener:_phoneStateListenerList)
                        {
                            if (listener != null)
                                listener.onMediaStorageStateChanged(isMediaStorageAvailable());
                        }
                    }
                }
                else
                    if (intent.getAction().equals(Intent.ACTION_SHUTDOWN))
                    {
                    	Log.w(CoreConfig.logTag, TAG + "onReceive ACTION_SHUTDOWN received.");
                        // Only this flag changes on shutdown; registrations stay until onDestroy.
                        _bIsShutdown = true;
                    }
        }
    };

    // ------------------------------------------------------------------------ 
    
    /**
     * Has the device a roaming state ?
     *
     * @return true if it is the case, false otherwise.
     */
    protected final boolean isRoaming()
    {
        boolean roaming = false;
        try
        {
        	// With no TelephonyManager the call throws, which is caught, so the result is false.
        	roaming = _telManager.isNetworkRoaming();
        }
        catch (Exception e)
        {
        	Log.e(CoreConfig.logTag, TAG + "isRoaming - Exception ", e);
        }
        return roaming;
    }

    /**
     * Check wifi
     * @return true if wifi
     */
    protected final boolean isWifi()
    {
    	try
		{
    		if (_connectivityManager != null)
    		{
    			NetworkInfo netInfo = _connectivityManager.getActiveNetworkInfo();
    			// True only when the active network is Wi-Fi; no active network, another type or
    			// an exception all give false.
    			if ( (netInfo != null) && (netInfo.getType() == ConnectivityManager.TYPE_WIFI) )
    				return true;
    		}
		}				
		catch (Exception e)
		{
			Log.e(CoreConfig.logTag, TAG + "isWifi, Exception ", e);
		}
        return false;
    }

    /**
     * Retrieve the IMSI of the SIM
     * @return the subscriber id, or null if not available
     */
    protected final String retrieveImsi()
    {
        String imsi = null;
		try
        {
			// Returns null when the subscriber id is unavailable or the call fails.
			imsi = _telManager.getSubscriberId();
        }
        catch (Exception e)
        {
        	Log.e(CoreConfig.logTag, TAG + "retrieveIMSI Exception ", e);
        }
        return imsi;
    }

    protected final boolean enableWifi()
    {
    	// Returns the result of WifiManager.setWifiEnabled; this call is not wrapped in a try
    	// block, unlike the other queries here.
    	return _wifiManager.setWifiEnabled(true);
    }

    /**
     * Returns whether the current SIM has been swapped, i.e. its serial number is different from previously registered one.
     * @return true if SIM is swapped, false otherwise (and also false if the serial number is not available)
     */
    protected final boolean isSimSwapped()
    {
		// A swap counts only after a serial has been read; the SimulateSimSwap flag forces true
		// regardless.
		if ( (_simNumberReady && _simSwap) || _simulateSimSwap)
			return true;
    	else
    		return false;
	}
    
    /**
     * Send SIM Swap
     */
    private void sendSimSwap()
    {
    	if (LOCAL_DEBUG)
			Log.v(CoreConfig.logTag, TAG + "sendSimSwap, SIM swap = "+_simSwap);        
		// The swap flag is broadcast under ACTION_SIM_READY_RESULT and then passed to each
		// listener, and it is sent even when no swap was found, with false.
		Intent intent = new Intent().putExtra(MESSAGE_SIM_SWAP, _simSwap);
		
		DeviceServiceApi.sendBroadcast(_context, ACTION_SIM_READY_RESULT, intent);        
                
        if (_phoneStateListenerList != null)
        {
            for (IPhoneStateListener listener:_phoneStateListenerList)
            {
                if (listener != null)
                    listener.onSimSwap(_simSwap);
            }
        }    	
    }

    //Network event 
    public void networkConnected(int networkType)
    {
        try
        {
            if (_connectivityManager != null)
            {
                NetworkInfo netInfo = _connectivityManager.getActiveNetworkInfo();
                // The networkType argument is not used; the active network is queried instead, so
                // listeners hear only about a mobile data connection.
                if ( (netInfo != null) && (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) )
                {
                    if(LOCAL_DEBUG)
                        Log.v(CoreConfig.logTag, TAG + "MyPhoneStateListener.onDataConnectionStateChanged 3G network activated");
                    if (_phoneStateListenerList != null)
                    {
                        for (IPhoneStateListener listener:_phoneStateListenerList)
                        {
                            if (listener != null)
                                listener.onNetworkMobileConnected();
                        }
                    }
                }
            }
        }				
        catch (Exception e)
        {
            Log.e(CoreConfig.logTag, TAG + "networkConnected Exception ", e);
        }
    }

    //Network event 
    public void networkDisConnected(int networkType){}

    //Network event 
    public void networkSwitch(int previousType, int newType)
    {
        // A switch is handled like a fresh connection, so switching from Wi-Fi to mobile notifies
        // onNetworkMobileConnected.
        networkConnected(newType);
    }

    /**
     * Store the SIM country derived from the SIM MCC
     */
    private void sendSimMcc()
    {
        // Maps the SIM MCC to an internal country code and persists it; despite the name nothing
        // is broadcast.
        int countryCode = SIM_MCC_UNKNOWN;

        // Last known sim MCC code
        int sim_mcc_old = _sharedPreferencesManager.getInt(PREFS_SIM_MCC, SIM_MCC_UNKNOWN);

        if (_debugSimMcc)
        {
			// With DebugSimMcc set, the MCC is not inspected and DEBUG_SIM_MCC_VALUE is stored
			// instead of one of the country constants.
			countryCode = DEBUG_SIM_MCC_VALUE;
        }
        else
        {
	        // GSM Case
	        if ( (_simMccMnc != null) && (_simMccMnc.length() > 2) )
	        {
	        	// For example "20801" gives "208" and so SIM_MCC_FR, "310260" gives "310" and so
	        	// SIM_MCC_OTHER; a null operator string or one of two characters or fewer leaves
	        	// SIM_MCC_UNKNOWN.
	        	String mcc = _simMccMnc.substring(0, 3); // Sim Country code is the first 3 Char of simMccMnc
                if (mcc.equalsIgnoreCase(SIM_MCC_208) || mcc.equalsIgnoreCase(SIM_MCC_647) )
                { 
                	countryCode = SIM_MCC_FR;
                }
                else
                if (mcc.equalsIgnoreCase(SIM_MCC_234)|| mcc.equalsIgnoreCase(SIM_MCC_260))
                {
                	countryCode = SIM_MCC_UK;
                }
	        	else
	        	if (mcc.equalsIgnoreCase(SIM_MCC_214))
	        	{
	        		 countryCode = SIM_MCC_ES;
	        	}
	        	else
	        		countryCode = SIM_MCC_OTHER;
	        }
        }

        // If the mcc is the initial one
        if (sim_mcc_old == SIM_MCC_UNKNOWN)
        {
            // Both branches write the new code, and when the old code already equals it nothing
            // needs writing, so the stored value always ends up equal to countryCode.
            _sharedPreferencesManager.putInt(PREFS_SIM_MCC, countryCode);
        }
        else
	        // If the mcc has changed
	        if (sim_mcc_old != countryCode)
	        {
	        	if (LOCAL_DEBUG)
	        		Log.v(CoreConfig.logTag, TAG + "sendSimMcc new Sim with different MCC");
	        	
	        	_sharedPreferencesManager.putInt(PREFS_SIM_MCC, countryCode);
	        }

        // Commit runs even when nothing was written, which is harmless since no value changed.
        _sharedPreferencesManager.commit();
		if (LOCAL_DEBUG)
			Log.v(CoreConfig.logTag, TAG + "sendSimMcc internal country " + countryCode);
    }
    
    /**
     * Set SIM Swap
     */
    private void setSimSwap(boolean swap, boolean saveNewSimNumberOnSwap)
    {
    	if (LOCAL_DEBUG)
    		Log.d(CoreConfig.logTag, TAG + "setSimSwap: " + swap);
        
		// The flag is set whatever the save choice; only the persisted serial depends on
		// saveNewSimNumberOnSwap.
		_simSwap = swap;
		if( swap )
		{
            // Saving updates both the in-memory and stored serial, so a later comparison uses this
            // SIM as the reference.
            if( saveNewSimNumberOnSwap )
            {
                String number = _simNumber;
                if (LOCAL_DEBUG) 
                    Log.d(CoreConfig.logTag, TAG + "saveSimNumber: " + number);
		    
                // set old sim number so we can check subsequent sim swaps
        		_oldSimNumber = _simNumber;
                
                // record new sim number to storage
                _sharedPreferencesManager.putString(PREFS_SRV_SIM_NUMBER, number);
        		_sharedPreferencesManager.commit();
            }
		}
    }

    /**
     * Manage SIM state
     */
    private void manageSimState()
    {
        // Acts on the SIM state: a ready SIM has its serial and operator read once each, an absent
        // SIM refreshes the country code, and any not-ready state clears both ready flags so they
        // are read again later.
        int simState = getSimState();
        
        if (LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "manageSimState: getSimState()=" + simState);
        switch(simState)
        {
        case TelephonyManager.SIM_STATE_READY:
        	if (LOCAL_DEBUG)
				Log.i(CoreConfig.logTag, TAG + "manageSimState: SIM ready.");
			if (LOCAL_DEBUG)
				Log.d(CoreConfig.logTag, TAG + "simIsReady: sim card present.");
        	try {
        		// The serial is read only once per ready period; repeated SIM broadcasts do not
        		// redo the swap check.
        		if (!_simNumberReady)
            	{
        			_simNumber = _telManager.getSimSerialNumber();
        			if (LOCAL_DEBUG)
        				Log.v(CoreConfig.logTag, TAG + "SIM serial number: "+(_simNumber));

        			// An empty serial leaves _simNumberReady false, so the next call retries the
        			// read.
        			if( (_simNumber != null && _simNumber.length() > 0)  || _simulateSimSwap )
        			{
						_simNumberReady = true;

        				//check oldSim against newSim
        				if (LOCAL_DEBUG)
        					Log.v(CoreConfig.logTag, TAG + "OLD SIM serial number: "+(_oldSimNumber));
        				
						// For example a stored "A1" and a current "B2" is a swap; the new serial
						// is saved only if SaveNewSimNumberOnSwap is set, otherwise every later
						// comparison is still against "A1".
						if ( ((_oldSimNumber != null) && (_oldSimNumber.length() != 0) && (!_simNumber.equalsIgnoreCase(_oldSimNumber))) || _simulateSimSwap) 
						{
							//old and new sim numbers are dissimilar so sim is swapped
							if (LOCAL_DEBUG)
								Log.d(CoreConfig.logTag, TAG + "simIsReady: SIM swap identified, from " + _oldSimNumber + " to " + _simNumber);

    						setSimSwap(true, _saveNewSimNumberOnSwap);
						}
						
						// With no stored serial, as on a first run, the SIM is also treated as
						// swapped and its serial is always saved, so the next run has a reference.
						if ( (_oldSimNumber == null) || (_oldSimNumber.length() == 0) )
						{
							if (LOCAL_DEBUG)
								Log.d(CoreConfig.logTag, TAG + "Old SIM serial number empty => simswap detected");
    						setSimSwap(true, true);
						}

						// Runs whenever a serial has just been read, so each ready period produces
						// one broadcast with the current flag.
						sendSimSwap();
        			}			
            	}

    			if (!_simMccReady)
            	{
        			// Read in the same step as the serial, but guarded by its own flag, because
        			// the operator string may arrive later than the serial.
        			_simMccMnc = _telManager.getSimOperator();
					if (LOCAL_DEBUG)
            			Log.v(CoreConfig.logTag, TAG + "MCC+MNC: " + (_simMccMnc));

					// DebugSimMcc lets the country code be stored even when the operator string is
					// empty.
					if( (_simMccMnc != null && _simMccMnc.length() > 0) || _debugSimMcc) 
        			{
    					_simMccReady = true;
    					sendSimMcc();
        			}
            	}
        	}
        	catch (Exception e)
        	{
				Log.e(CoreConfig.logTag, TAG + "simIsReady Exception ", e);
			}
        	break;
        case TelephonyManager.SIM_STATE_ABSENT:
        	if (LOCAL_DEBUG)
        		Log.i(CoreConfig.logTag, TAG + "manageSimState: SIM card is absent.");

        	// Without a SIM the ready flags stay false unless DebugSimMcc is set; sendSimMcc then
        	// runs with whatever operator string was last read, or null if none was read.
        	_simNumberReady = _debugSimMcc;
        	_simMccReady = _debugSimMcc;

        	sendSimMcc();
        	break;
        case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
        case TelephonyManager.SIM_STATE_PIN_REQUIRED:
        case TelephonyManager.SIM_STATE_PUK_REQUIRED:
        case TelephonyManager.SIM_STATE_UNKNOWN:
        	if (LOCAL_DEBUG)
        		Log.i(CoreConfig.logTag, TAG + "manageSimState: SIM not ready.");

        	// A locked, PIN, PUK or unknown state clears both flags so the next ready state reads
        	// serial and operator again.
        	_simNumberReady = false;
        	_simMccReady = false;
        	break;
        default:
        	// Any other state is only logged and leaves all fields unchanged.
        	Log.e(CoreConfig.logTag, TAG + "Unknown SimState");
        }
    }

    protected static boolean hasMediaStorage() 
    {
        // Used by PhoneStateShareObject, whose own isMediaStorageAvailable method would otherwise
        // hide the static one of the same name.
        return isMediaStorageAvailable();
    }


    /**
     * Check if Airplane mode is enabled
     * @param context : Android context
     * @return true if activated false otherwise
     */
    protected final boolean isAirplaneModeOn(Context context)
    {
    	if (CoreConfig.verbose) SqlTools.logCall(TAG, "isAirplaneModeOn, CALLER=", StackTools.getCallerLocation());
    	
		// The setting defaults to 0 when it is absent, which reads as airplane mode off.
		return Settings.System.getInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Check network activation loop
     */
    final boolean isNetworkConnected()
    {
    	try
		{
    		if (_connectivityManager != null)
    		{
    			NetworkInfo netInfo = _connectivityManager.getActiveNetworkInfo();
    			if (netInfo != null)
    			{
    				// A connected active network is enough; otherwise a telephony data state of
    				// DATA_CONNECTED also counts as connected.
    				if (netInfo.getState() == NetworkInfo.State.CONNECTED)
    					return true;
    				else
    					if (_telManager != null)
    					{
    						if (_telManager.getDataState() == TelephonyManager.DATA_CONNECTED)
    							return true;
    					}
    			}
    		}
		}				
		catch (Exception e)
		{
			Log.e(CoreConfig.logTag, TAG + "isNetworkConnectedA Exception ", e);
		}
        return false;
    }

    /**
     * Get the type of the active network
     */
    final String getNetWorkType()
    {
    	// Stays "unknown" when there is no connectivity manager, no active network, an unmapped
    	// type or subtype, or an exception.
    	String networkType = "unknown";
    	try
		{
    		if (_connectivityManager != null)
    		{
    			NetworkInfo netInfo = _connectivityManager.getActiveNetworkInfo();
    			if (netInfo != null)
    			{
    				switch(netInfo.getType())
    				{
	    				case ConnectivityManager.TYPE_MOBILE:
	    					{
	    						// For example an LTE subtype gives "4g", HSPA gives "3g" and EDGE
	    						// gives "edge".
	    						switch(netInfo.getSubtype())
	    						{
	    							case TelephonyManager.NETWORK_TYPE_CDMA:
	    								networkType = "cdma";
	    								break;
	    							case TelephonyManager.NETWORK_TYPE_GPRS:
	    								networkType = "gprs";
	    								break;
	    							case TelephonyManager.NETWORK_TYPE_EDGE:
	    								networkType = "edge";
	    								break;
	    							case TelephonyManager.NETWORK_TYPE_UMTS:
	    							case TelephonyManager.NETWORK_TYPE_HSDPA:
	    							case TelephonyManager.NETWORK_TYPE_HSPA:
	    							case TelephonyManager.NETWORK_TYPE_HSPAP:
	    							case TelephonyManager.NETWORK_TYPE_HSUPA:
	    								networkType = "3g";
	    								break;
	    							case TelephonyManager.NETWORK_TYPE_LTE:
	    								networkType = "4g";
	    								break;
	    								default:
	    	    							if (LOCAL_DEBUG)
	    	    								Log.d(CoreConfig.logTag, TAG + "getNetWorkTypeA: unknown mobile subtype = " + netInfo.getSubtype());
	    							break;
	    						}
	    					}
	    					break;
	    				case ConnectivityManager.TYPE_WIFI:
	    					networkType = "wifi"; 
	    					break;
	    				case ConnectivityManager.TYPE_BLUETOOTH:
	    				case ConnectivityManager.TYPE_DUMMY:
	    				case ConnectivityManager.TYPE_ETHERNET:
	    				case ConnectivityManager.TYPE_MOBILE_HIPRI:
	    				case ConnectivityManager.TYPE_MOBILE_MMS:
	    				case ConnectivityManager.TYPE_MOBILE_SUPL:
	    				case ConnectivityManager.TYPE_VPN:
						// The listed types share the default branch, so they are logged but keep
						// the value "unknown".
						default:
							if (LOCAL_DEBUG)
								Log.d(CoreConfig.logTag, TAG + "getNetWorkTypeA: unknown network type = " + netInfo.getType());
    				}
    			}
    			else
    				if (LOCAL_DEBUG)
    					Log.w(CoreConfig.logTag, TAG + "getNetWorkTypeA: no active network info.");
    		}
    		else
    			if (LOCAL_DEBUG)
    				Log.w(CoreConfig.logTag, TAG + "getNetWorkTypeA: no connectivity manager.");
		}				
		catch (Exception e)
		{
			Log.e(CoreConfig.logTag, TAG + "isNetworkConnectedA Exception ", e);
		}
        return networkType;
    }

	private int getSimState()
	{
		// Returns the telephony SIM state, or SIM_STATE_UNKNOWN when there is no TelephonyManager
		// or the query fails.
		int               simState= TelephonyManager.SIM_STATE_UNKNOWN;
		String            simId   = null;
		try
		{
			if (_telManager != null)
			{
				simState = _telManager.getSimState();
				// A SIM reported as ready without a serial number is treated as unknown
				if (simState == TelephonyManager.SIM_STATE_READY)
				{
					simId = _telManager.getSimSerialNumber();
					// For example READY with a null or empty serial becomes UNKNOWN, which makes
					// manageSimState clear the ready flags instead of trying to read a serial that
					// is not there.
					if (TextUtils.isEmpty(simId))
					{
						simState= TelephonyManager.SIM_STATE_UNKNOWN;
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(CoreConfig.logTag, TAG + "isNetworkConnectedA Exception ", e);
		}

		if (LOCAL_DEBUG)
			Log.d(CoreConfig.logTag, TAG + "getSimState SIM Id="+(simId == null ? "<no SIM>" : simId)+", state=" + simState);

		return simState;
	}
}
