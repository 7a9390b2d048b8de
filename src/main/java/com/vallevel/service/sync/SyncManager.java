/*
 * Coordinates synchronization for the service host. On creation it reads saved preferences over
 * the configured service parameters, registers itself with the shared battery, phone-state,
 * credentials, push, user-directory and content-change objects, and builds the BSyncLauncher that
 * runs each sync. Requests arrive as command intents in onNewCommand, as push notifications or as
 * content-change events. Each becomes a TSyncParam that is completed with databases, sync modes,
 * notification flags and transfer mode, then handed to SyncQueueController. The queue calls
 * startSyncIfPossible, which runs every precondition, delay and quota check before launchSync
 * takes the wake and Wi-Fi locks, builds HTTP headers and runs the launcher. The flags
 * _syncStarted, _syncStopping and _waiting keep one sync at a time, and each result feeds the
 * auto-sync, retry and schedule controllers.
 */
package com.vallevel.service.sync;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.api.sync.launcher.DeviceInfo;
import com.vallevel.api.sync.launcher.SyncConfigKey;
import com.vallevel.api.sync.launcher.SyncConfigTransferMode;
import com.vallevel.api.sync.launcher.SyncDatabaseConfigKey;
import com.vallevel.api.sync.launcher.SyncProfile;
import com.vallevel.api.sync.launcher.SyncSchedulingKey;
import com.vallevel.api.sync.launcher.impl.SyncTools;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractServiceComponent;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.IDatabaseComponent;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.ShareObject;
import com.vallevel.service.credentials.CredentialsManager;
import com.vallevel.service.impl.BatteryExManager;
import com.vallevel.service.impl.NetworkManager;
import com.vallevel.service.impl.PhoneStateManager;
import com.vallevel.service.impl.ScheduleManager;
import com.vallevel.service.observer.DataObserversManager;
import com.vallevel.service.pushnotification.PushNotificationManager;
import com.vallevel.service.pushnotification.parameters.SettingsParameters;
import com.vallevel.service.pushnotification.parameters.SyncParameters;
import com.vallevel.service.userdirectory.IUserDirectoryListener;
import com.vallevel.service.userdirectory.IUserShareObject;
import com.vallevel.sync.client.connector.BConnectorFactory;
import com.vallevel.sync.client.connector.TConnectorParameters;
import com.vallevel.sync.client.engine.engineclient.BLastSyncInfos;
import com.vallevel.sync.client.engine.engineclient.BSuspendInfos;
import com.vallevel.sync.client.engine.engineclient.CLIENTENUM;
import com.vallevel.sync.client.engine.engineclient.IConnectorFactory;
import com.vallevel.sync.client.engine.engineclient.SyncLauncher;
import com.vallevel.sync.client.engine.engineclient.TDataBaseParameters;
import com.vallevel.sync.client.engine.parser.PARSERENUM;
import com.vallevel.sync.client.http.BBasicTransportParams;
import com.vallevel.sync.client.http.BCookiesManager;
import com.vallevel.sync.client.http.BHttpConnection;
import com.vallevel.sync.client.http.BTransportParamsFactory;
import com.vallevel.sync.client.launcher.BASyncLauncher;
import com.vallevel.sync.client.launcher.BSyncLauncher;
import com.vallevel.sync.client.provider.Sync;
import com.vallevel.sync.client.provider.SyncProvider;
import com.vallevel.tools.ApnParserConfig;
import com.vallevel.tools.DateTools;
import com.vallevel.tools.Utils;
import com.vallevel.tools.VersionTools;
import com.vallevel.tools.account.ContactAccount;
import com.vallevel.tools.calendar.CalendarTools;
import com.vallevel.tools.network.Network3GTools;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Implements every listener interface it subscribes to in onCreate, so this one instance receives
 * battery, phone-state, credential, push, account, user-directory, content-change and launcher
 * events and routes them all into the same queue and state flags.
 */
public abstract class SyncManager extends BAbstractServiceComponent implements CredentialsManager.ICredentialsListener, BatteryExManager.BatteryEventListener, PhoneStateManager.IPhoneStateListener, DataObserversManager.IContentChangedNotificationListener, PushNotificationManager.IPushNotificationListener, AccountController.IAccountsListener, IUserDirectoryListener, BASyncLauncher.ISyncLauncherEvent 
{   
    /**
     * Name to use in other services to get the Synchronization api
     */
    public static final String NAME = "SyncManager";

    /**
     * Extra key of a sync event in the broadcast sent to the api
     */
    public static final String PARAM_SYNC_EVENT = "sync_event";

    /**
     * Extra key of a verb in the broadcast sent to the api
     */
    public static final String PARAM_VERB_EVENT = "sync_verb";
    
    /**
     * Tags for the partial wake lock and the high-performance Wi-Fi lock that are created in
     * onCreate and held only while launchSync runs.
     */
    private static final String SYNC_MANAGER_WAKE_LOCK = "SyncManagerWakeLock";
    private static final String SYNC_MANAGER_WIFI_LOCK = "SyncManagerWifiLock";


    /**
     * Suffixes appended to a sync main type to form connector option keys. With main type "sync",
     * setSyncNotifsUI looks up "syncSyncNotifUI" and setSyncModes looks up "syncProfileSyncMode"
     * in each connector's options.
     */
    protected static final String SYNC_NOTIF_PARAM_SUFFIX = "SyncNotifUI";
    protected static final String SYNC_MODE_PARAM_SUFFIX = "ProfileSyncMode";
    
    /**
     * Values for the x-vox-syncmode header. launchSync picks one from the sync type (1 scheduled,
     * 2 client alert, 3 server alert) and falls back to manual for any other type.
     */
    protected static final String SYNC_MODE_CLIENT_ALERT = "client alert";
    protected static final String SYNC_MODE_SERVER_ALERT = "server alert";
    protected static final String SYNC_MODE_SCHEDULED = "scheduled";
    protected static final String SYNC_MODE_MANUAL = "manual";
    
    /**
     * Values stored under the "SyncAtAnyChange" and "SyncSchedule" preferences. MANUAL means the
     * feature is off and AT_CHANGES marks sync on content change. DAILY, WEEKLY and MONTHLY are
     * the only values reported as scheduling enabled in getsyncparameters.
     */
    public static final int PREFS_BACKUP_MODE_MANUAL = 1;
    public static final int PREFS_BACKUP_MODE_DAILY = 2;
    public static final int PREFS_BACKUP_MODE_WEEKLY = 3;
    public static final int PREFS_BACKUP_MODE_MONTHLY = 4;
    public static final int PREFS_BACKUP_MODE_AT_CHANGES = 5;

    /**
     * Result codes passed to the caller's ResultReceiver by the get, set and set-account parameter
     * commands in onNewCommand.
     */
    public static final int RECEIVER_RESULT_CODE_GET_SYNC_PARAMS = 1;
    public static final int RECEIVER_RESULT_CODE_SET_SYNC_PARAMS = 2;
    public static final int RECEIVER_RESULT_CODE_SET_SYNC_ACCOUNT_PARAMS = 3;
    

    /**
     * App-private file that holds the serialized map of extra HTTP headers. The sethttpheaders
     * command writes it and onCreate reads it back.
     */
    private static final String FILENAME_SPECIFIC_HEADERS = "specificsyncheaders";
    /**
     * Marker put in the comment of every cookie created by the sethttpcookies command, so
     * removeStoredCookies drops only those cookies and keeps all others.
     */
    private static final String EXTERNAL_SDK_COOKIE = "sdk_interface_specific_cookie";
    
    /**
     * The && false term makes this constant false, so every LOCAL_DEBUG log is skipped.
     * CoreConfig.DEBUG logs still follow their own flag.
     */
    protected static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;
    private static final String TAG = "SyncManager - ";
    
    public static final String SYNC_SHARE_OBJECT = "SyncShareObject";


    /**
     * True between onStart and onDestroy. It is only reported through isStarted.
     */
    private boolean _started = false;
	/**
	 * Launcher that runs the sync and holds the sync infos (last results, device info, first-sync
	 * state). It is created in onCreate before anything reads getSyncInfos.
	 */
	protected BASyncLauncher _remoteSyncManager;
	protected Context _context;
    
    protected IConnectorFactory _connectorFactory;
    /**
     * Receives every sync request through startSyncAsap or startSyncDelayed, plus network events,
     * and is told the result of each launch through onSyncEnd.
     */
    private SyncQueueController _syncQueueController;
    
    /**
     * Sync server address, loaded from prefs with the service parameter as default. canLaunchSync
     * refuses with 8205 while it is empty or not a valid URL.
     */
    private String _serverUrl = null;
    /**
     * Transfer modes for automatic and manual syncs. isWifiOnlyTransfer is true only when neither
     * of them is 3G or 4G, and saveTransferModes turns them back into stored integers.
     */
    private SyncConfigTransferMode _syncTransferModeAuto = SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G;
    private SyncConfigTransferMode _syncTransferModeManual = SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G;
    private boolean _syncWhileRoaming = false;
    /**
     * Number of history rows kept. It is passed to SyncProvider.saveHistory and to the launcher,
     * and a SYNC_HISTORY_SIZE parameter trims stored history at once.
     */
    private int _journalSize = TSyncServiceParam.defaultJournalSize;
    private boolean _stopSyncLowBattery = false;
    private boolean _cleanServiceAfterSimSwap = false;
    private boolean _enableAuthMd5 = false;
    

    private PowerManager.WakeLock _wakeLock;
    private WifiManager.WifiLock _wifiLock;
    private SyncManager$SyncShareObject _syncShareObject;
    /**
     * Parameter of the sync launchSync is running or last ran. It is kept after return codes 8196,
     * 8233 and 8243, or after a stop, so resumeLastSync can restart that exact request. Any other
     * result clears it.
     */
    private TSyncParam _ongoingSyncParam;
    
    private Map<String, String> _httpHeaders;
    private Map<String, String> _specificHttpHeaders;
    private ApnParserConfig _apnParserConfig;
    protected TSyncServiceParam _syncServiceParam;

    /**
     * Set when onBatteryLevelBad stops a sync, so onBatteryLevelGood knows to resume it. It is
     * cleared when a new sync starts or the resume is issued.
     */
    private boolean _syncSuspendedBattery;
    /**
     * Last parameter seen by startSyncIfPossible or notifySyncCannotStart. Its silent mode gates
     * onSyncEvent and sendSyncBroadcast, and canLaunchSync reads its transfer mode.
     */
    private TSyncParam _syncParam;
    
    private CredentialsManager.CredentialsShareObject _credentialsShareObject;
    /**
     * _syncStarted is true from the state check in startSyncIfPossible until launchSync's finally
     * block or an early refusal. _syncStopping marks a stop request on a running sync. _waiting is
     * set while one caller sleeps in waitForSyncStop.
     */
    private boolean _syncStarted;
    private boolean _syncStopping;
    private boolean _waiting;
    private boolean _refreshMediaReceived;
    
    private SyncRetryController _syncRetryController = null;
    private SyncScheduleController _syncScheduleController = null;
    
	protected NetworkManager.INetworkEventRegister _networkEventRegister;
	protected PhoneStateManager.PhoneStateShareObject _phoneStateShareObject;
	private BatteryExManager.BatteryExShareObject _batteryShareObject;
    
    /**
     * Time of the last retry sync that passed the interval check. The value 0 means no retry yet
     * and skips the check.
     */
    private long _lastRetrySyncTime = 0;
    /**
     * In-memory set of database ids with auto-sync on, kept in step with the saved list by the
     * actionenableautosync command. When the set empties, SyncAtAnyChange is stored as MANUAL.
     */
    private ArrayList<Integer> _autoSyncDatabaseList;
    
    /**
     * Time of the last client-alert sync on contacts or calendar that passed the minimum-delay
     * check. The initial 0 lets the first one through.
     */
    private long _lastSyncTime = 0;
    
    /**
     * True only while ApnParserConfig.setValidApn runs in startSyncIfPossible. It is exposed
     * through isSwitchingApn.
     */
    private boolean _switchingApn = false;
    private PushNotificationManager.PushNotificationManagerShareObject _pushNotificationShareObject = null;
	private DataObserversManager.DataObserversManagerShareObject _contentChangedShareObject = null; 
	private IUserShareObject _userDirectoryShareObject = null;
	private ScheduleManager.IScheduleListenerRegister _iScheduleListenerRegister = null;

    private BCookiesManager _cookiesManager;	
	/**
	 * True while cookies from the sethttpcookies command are stored. It is persisted under
	 * "prefsynchassdkexternalcookies" and passed to setPersistCookies in setHttpParameters.
	 */
	private boolean _hasExternalCookies = false;
	
    protected SyncSharedPreferencesController _sharedPreferencesManager = null;

    private AccountController _accountController = null;


	/**
	 * Copies of the credentials, taken in onCreate and updated by onCredentialsChanged. _login and
	 * _psw go to the launcher, and a non-empty _authToken becomes an HTTP header.
	 */
	private String _login = null;
	private String _psw = null;
	private String _authToken = null;
	/**
	 * Persisted request to make the next launch a slow sync. launchSync consumes it through
	 * setForceSlowSync(false), which also writes it back to prefs.
	 */
	private boolean _forceNextSyncToSlowSync = false;
	
    /**
     * Thread started by the get_pending_count command, and the flag that asks it to stop.
     * onDestroy sets the flag before interrupting the thread.
     */
    private Thread _threadPendingCount = null;
    boolean _bThreadPendingCountStop = false;    
    private Network3GTools _network3GTools;

    
	/**
	 * Resource id read from the "resid" shared object and passed to AccountController. It stays -1
	 * when none was shared.
	 */
	private int _accountResId = -1;
	

	/**
	 * Wires the component once. The order matters because later steps read what earlier ones
	 * create: setHttpParameters needs the launcher, and createAccountController needs the
	 * connector factory and service parameters.
	 */
	@Override
    public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters parameters,
			Map<String, ShareObject> sharedObjects) 
	{
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "OnCreate");
        
        super.onCreate(serviceManager, parameters, sharedObjects);

        _context = serviceManager.getContext();
        
        // Created empty here and filled from saved prefs below only when auto-sync was left on.
        _autoSyncDatabaseList = new ArrayList<Integer>();
        
        _threadPendingCount = null;
        _bThreadPendingCountStop = false;
        
		// All sync settings live in this prefs file. TSyncServiceParam reads its defaults through
		// it, so the file must exist first.
		_sharedPreferencesManager = new SyncSharedPreferencesController(_context, "syncmanagerprefsfile");
		
		_cookiesManager = new BCookiesManager(); 
		
		_syncServiceParam = new TSyncServiceParam(_context, _sharedPreferencesManager);
		
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "create");
		// Every shared object is optional. Each registration below is skipped when its object is
		// absent, and the matching callbacks then never arrive.
		_pushNotificationShareObject = (PushNotificationManager.PushNotificationManagerShareObject) sharedObjects.get("PushNotificationManagerShareObject");
		if (_pushNotificationShareObject != null) {
			_pushNotificationShareObject.addListener(PushNotificationManager.PushNotificationCommand.SYNC, this);
			_pushNotificationShareObject.addListener(PushNotificationManager.PushNotificationCommand.SYNC_SETTINGS, this);
		}
	
		_iScheduleListenerRegister = (ScheduleManager.IScheduleListenerRegister) sharedObjects.get("ScheduleShareObject");
		
		_userDirectoryShareObject = (IUserShareObject)sharedObjects.get("IUserShareObject");
		_contentChangedShareObject = (DataObserversManager.DataObserversManagerShareObject) sharedObjects.get("DataObserversManagerShareObject");


		PowerManager powerManager = (PowerManager) _context.getSystemService(Context.POWER_SERVICE);
        // Not reference counted, so the single release in launchSync's finally block frees the
        // lock however many times acquire was called.
        _wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, SYNC_MANAGER_WAKE_LOCK);
        _wakeLock.setReferenceCounted(false);

        WifiManager wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
        // The Wi-Fi lock follows the same rule and is held in high-performance mode during a sync.
        _wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, SYNC_MANAGER_WIFI_LOCK);
        _wifiLock.setReferenceCounted(false);
        
        // The factory and the service parameters come from the same parsed configuration. The
        // saved history size then overrides the configured journal size.
        _connectorFactory = new BConnectorFactory(parameters);
        _syncServiceParam.applyParameters(parameters);      

        _journalSize = _sharedPreferencesManager.getInt("prefssynchistorysize", _syncServiceParam.journalSize);

        // This is the object other services get from getShareObject under SYNC_SHARE_OBJECT.
        _syncShareObject = new SyncManager$SyncShareObject(this,  SYNC_SHARE_OBJECT, this);
        // The launcher is built from the service parameters, so applyParameters must have run
        // first. It must also exist before setHttpParameters, which does nothing without it.
        _remoteSyncManager = new BSyncLauncher(_context, _syncServiceParam.enableAuthMD5, _syncServiceParam.productLanguage, 2, _connectorFactory, this, _syncServiceParam.whiteMark, _syncServiceParam.connectionTimeout, _syncServiceParam.siteMinderAuthEnabled, _syncServiceParam.launcherOption, null);

        
		if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "initAccountController");

		// The resource id must be read before createAccountController, which passes it on.
		ShareObject shareObject = sharedObjects.get("resid");
		if (shareObject != null) {
			Integer iRes = (Integer)shareObject.getShareObject();
			if (iRes != null)
				_accountResId = iRes.intValue();
		}

		// The factory gets the same controller, so connectors work with the accounts it manages.
		_accountController = createAccountController();
		_connectorFactory.setAccountController(_accountController);

		// In native mode, a missing sync adapter account turns auto-sync off right away.
		checkAccount();

        // A failure to read the saved header file is only logged, and the component starts without
        // extra headers.
        try {
			loadSpecificHttpHeaders();
		} catch (IOException e) {
            Log.e(CoreConfig.logTag, TAG + "onCreate initializeSpecificHeaders - ", e);
		}
        
        // Headers start empty here. launchSync clears and refills this same map before each
        // launch.
        _httpHeaders = new HashMap<String, String>();        
        setHttpParameters();
        
        // The queue gets the minimum delay so it can place delayed client-alert syncs.
        _syncQueueController = new SyncQueueController(_context, this, _syncServiceParam.syncMinDelayInterval);
             		
		_phoneStateShareObject = (PhoneStateManager.PhoneStateShareObject) sharedObjects.get("PhoneStateShareObject");
		_networkEventRegister = (NetworkManager.INetworkEventRegister) sharedObjects.get("NetworkShareObject");
		_batteryShareObject = (BatteryExManager.BatteryExShareObject) sharedObjects.get("BatteryExShareObject");

		_credentialsShareObject = (CredentialsManager.CredentialsShareObject) sharedObjects.get("CredentialsShareObject");
		
		// Network events go straight to the queue controller rather than to this class.
		if (_networkEventRegister != null)
			_networkEventRegister.registerEventListener(_syncQueueController);
				
		if (_batteryShareObject != null)
		_batteryShareObject.registerBatteryEventListener(this);
		
		// Login, logout and finalize-account results from the user directory arrive in
		// onUserDirectoryResult.
		if (_userDirectoryShareObject != null) {
			_userDirectoryShareObject.subscribe("service.user.command.finalizeaccount", this);
			_userDirectoryShareObject.subscribe("service.user.command.login", this);
			_userDirectoryShareObject.subscribe("service.user.command.logout", this);
		}
		
		if(_phoneStateShareObject != null)
		    _phoneStateShareObject.registerPhoneState(this);
		
		
		if (_credentialsShareObject != null) 
			_credentialsShareObject.registerListener(this);
		
		// An empty APN config is dropped, so startSyncIfPossible skips APN switching entirely.
		_apnParserConfig = new ApnParserConfig();
		_apnParserConfig.loadAndParse(_context);
		if (_apnParserConfig.isEmpty()) {
			_apnParserConfig = null;
		}
		
        // A SIM swap detected before start cleans the service at once when the saved setting
        // allows it.
        _cleanServiceAfterSimSwap = _sharedPreferencesManager.getBoolean("prefresetdataaftersimswap", _syncServiceParam.cleanServiceAfterSimSwap);
        
        if(_phoneStateShareObject != null && _phoneStateShareObject.getSimSwapped() && _cleanServiceAfterSimSwap)
            onSimSwap(true);
        
        // The retry controller is initialized before auto-sync is restored and before the schedule
        // controller, since both of those can lead to syncs.
        _syncRetryController = new SyncRetryController();
        _syncRetryController.initialize(serviceManager, parameters, this, _iScheduleListenerRegister);
        
        if(LOCAL_DEBUG) Log.i(CoreConfig.logTag, TAG + "enableDefaultAutoSync - ");
        
        // Restore auto-sync when it was enabled before
        if(_sharedPreferencesManager.getInt("SyncAtAnyChange", 1) != 1)
        {
            // Only a SyncAtAnyChange value other than 1 restores auto-sync. Saved ids are limited
            // to supported databases and then registered again for content events.
            int[] savedAutoSyncDbs = _sharedPreferencesManager.getAutoSyncDbs(getSupportedDatabases());
            if (savedAutoSyncDbs != null)
                for (int savedDbId : savedAutoSyncDbs)
                    _autoSyncDatabaseList.add(Integer.valueOf(savedDbId));
            enableAutoSync(true, true);
        }
              
        // The schedule controller reads its mode from the same prefs manager.
        _syncScheduleController = new SyncScheduleController();
        _syncScheduleController.initialize(serviceManager, parameters, this, _iScheduleListenerRegister, _sharedPreferencesManager);
        
        _hasExternalCookies = _sharedPreferencesManager.getBoolean("prefsynchassdkexternalcookies",false);
        // A URL saved by earlier commands overrides the configured server URL.
        _serverUrl = _sharedPreferencesManager.getString("prefsyncserverurl", _syncServiceParam.syncServerUrl);

        // loadTransferModes also writes both modes back through saveTransferModes, which
        // normalizes the stored values.
        loadTransferModes();
        
        // Each saved setting overrides its service parameter and falls back to the configured
        // value when it was never saved.
        _syncWhileRoaming = _sharedPreferencesManager.getBoolean("prefsyncwhileroaming", _syncServiceParam.syncWhileRoaming);
        _enableAuthMd5 = _sharedPreferencesManager.getBoolean("prefauhenticatioonmd5", _syncServiceParam.enableAuthMD5);
        _stopSyncLowBattery = _sharedPreferencesManager.getBoolean("prefstoplowbattery", _syncServiceParam.stopSyncLowBattery);
        _forceNextSyncToSlowSync = _sharedPreferencesManager.getBoolean("prefforceslowsync", false);

        // Credentials are copied once here. Later changes arrive through onCredentialsChanged.
        if (_credentialsShareObject != null) {
            _login = _credentialsShareObject.getLogin();
            _psw = _credentialsShareObject.getPassword();
            _authToken = _credentialsShareObject.getAuthToken();
        }
        
        _network3GTools = new Network3GTools(_context);
		
	}

	/**
	 * Tears down in order. It stops any running sync while the launcher still exists, closes the
	 * controllers, unsubscribes from every shared object, stops the pending-count thread, then
	 * drops references.
	 */
	@Override
	public void onDestroy()
	{
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onDestroy()");
		// 8197 is the same code the stopsync command passes. The stop runs before the launcher is
		// dropped below.
		stopSync (true, 8197);
		_started = false;

		_syncRetryController.close();

		// destroy is called on the class, unlike close on the retry controller instance.
		SyncScheduleController.destroy();
                		
		// Each shared object is unregistered before its reference is dropped, so it stops calling
		// back into this instance.
		if (_networkEventRegister != null) {
			_networkEventRegister.unregisterEventListener(_syncQueueController);
			_networkEventRegister = null;
		}
		
		if (_batteryShareObject != null) {
			_batteryShareObject.unregisterBatteryEventListener(this);
			_batteryShareObject = null;
		}
		
		if (_userDirectoryShareObject != null) {
			_userDirectoryShareObject.unsubscribe("service.user.command.finalizeaccount", this);
			_userDirectoryShareObject.unsubscribe("service.user.command.login", this);
			_userDirectoryShareObject.unsubscribe("service.user.command.logout", this);
			_userDirectoryShareObject = null;
		}

        if (_phoneStateShareObject != null) {
            _phoneStateShareObject.unregisterPhoneState(this);
            _phoneStateShareObject = null;
        }
		
		if (_credentialsShareObject != null) {
			_credentialsShareObject.unregisterListener(this);
			_credentialsShareObject = null;
		}
		// clearListener detaches this instance from the account controller before the controller
		// is dropped.
		_accountController.clearListener();
		_accountController = null;
		
		// The flag is set before the interrupt, so the stop request is already visible when the
		// thread wakes.
		_bThreadPendingCountStop = true;		
		if(_threadPendingCount != null) {
			_threadPendingCount.interrupt();
			_threadPendingCount = null;
		}
		_connectorFactory = null;
        _remoteSyncManager = null;

        _syncQueueController = null;
                		
		_wakeLock = null;
		_wifiLock = null;	

		_networkEventRegister = null;

		_syncShareObject = null;
		
		_ongoingSyncParam = null;		
		
		_apnParserConfig = null;
		_httpHeaders = null;
		_specificHttpHeaders = null;
		_syncServiceParam = null;
		
		_syncParam = null;


		_syncRetryController = null;
		_syncScheduleController = null;


		_pushNotificationShareObject = null;
		_contentChangedShareObject = null;
		_iScheduleListenerRegister = null;

		_cookiesManager = null;        
		_sharedPreferencesManager = null;
		
		_autoSyncDatabaseList = null;		

		_network3GTools = null;
		
		_context = null;	
	}

    /**
     * Declares SyncProvider as the only database component of this service.
     */
    @Override
    public List<IDatabaseComponent> getDatabaseComponents()
    {
        ArrayList<IDatabaseComponent> databaseComponents = new ArrayList<IDatabaseComponent>(1);
        databaseComponents.add(new SyncProvider());
        return databaseComponents;
    }



	@Override
	public ShareObject getShareObject() {
		return _syncShareObject;
	}

	/**
	 * No binder is offered. Callers use intents and the share object instead.
	 */
	@Override
	public Object onBind(Intent intent) {
		return null;
	}

	/**
	 * Marks the component started, lets the queue run what it holds, then arms the next scheduled
	 * sync.
	 */
	@Override
	public void onStart(Bundle bundle) 
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onStart");
		_started = true;
        
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "open");
        
        // The queue controller is null after onDestroy, hence the check.
        if(_syncQueueController != null)
            _syncQueueController.onStart();   

        _syncScheduleController.scheduleNext();
    }

	@Override
	public boolean isStarted() {
		return _started;
	}

	/**
	 * Background running is needed while any reason to sync remains. The checks run in order and
	 * stop at the first true: an ongoing sync, auto-sync, a pending retry, then a waiting queued
	 * sync.
	 */
	@Override
	public boolean backGroundRequired() 
	{
		boolean bRequired = isSyncOngoing();

		// Verify whether auto-sync is enabled or not
		if (!bRequired && _accountController != null)
			bRequired = _accountController.isAutoSyncEnabled();
		
		//Verify if a retry is waiting or not
		if(!bRequired && _syncRetryController != null)
		    bRequired = SyncRetryController.isRetryAllowed();
		
		//Verify the scheduling waited or not
		if(!bRequired && _syncQueueController != null)
		    bRequired = _syncQueueController.isBackgroundSyncRequired();

		if(bRequired && LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "backGroundRequired " + bRequired);
		
		return bRequired;
	}

	/**
	 * Dispatches command intents by their command extra. Most names match ignoring case, but the
	 * header, cookie, device-info, account and parameter commands match exactly. Anything
	 * unmatched is passed to the schedule controller.
	 */
	@Override
	public void onNewCommand(Intent intent) 
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onNewCommand");

		String sCommand = intent.getStringExtra("com.vallevel.service.command");
		if(sCommand.equalsIgnoreCase("service.sync.SyncManager.startsync"))
		{
			if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "getSyncParam");

			// A resume request without database ids takes them from the stored suspend infos. The
			// parameter is then completed with the account database, modes, transfer mode and
			// notification flags before it is queued.
			TSyncParam param = (TSyncParam)intent.getSerializableExtra("SYNC_PARAM");
            if (param.isResume() && param.getDbIds() == null){
                if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "getSyncParam: resume is enabled");
                setResumeDbAndSyncMode(intent);
            }
			completeSyncDatabases(param);
			setSyncModes(param);
			setTransferModePerConnector(param);
			setSyncNotifsUI(param);
			_syncQueueController.startSyncAsap(param);
		}
		else if(sCommand.equalsIgnoreCase("service.sync.SyncManager.stopsync"))
		{
            // A stop without a running sync is ignored. closeconnection defaults to true.
            if (_syncStarted){
                boolean bCloseConnection = intent.getBooleanExtra("closeconnection", true);
                stopSync (bCloseConnection, 8197);
            }
		}
		else if (sCommand.equalsIgnoreCase("service.sync.SyncManager.setaccountfilepath")) {
			// Changing the account file path rebuilds the account controller and hands it to the
			// factory, as onCreate does.
			_sharedPreferencesManager.saveAccountFilePath(intent.getStringExtra("accountfilepath"));

			_accountController = createAccountController();
			_connectorFactory.setAccountController(_accountController);

			checkAccount();

			if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "onNewCommand - COMMAND_SET_ACCOUNT_FILE_PATH "+ intent.getStringExtra("accountfilepath"));
		}
		else if(sCommand.equalsIgnoreCase("service.sync.SyncManager.resumelastsync"))
		{
			resumeLastSync();

		}
		else if(sCommand.equalsIgnoreCase("service.sync.SyncManager.actionenableautosync"))
		{
		    boolean bAutoSync = intent.getBooleanExtra("autosync", false);
		    boolean bSyncable = intent.getBooleanExtra("syncable", false);
            int iDatabaseId = intent.getIntExtra("dbid", -1);

            // Disabling one media database must not unregister the media listener another database
            // still needs. If any other saved auto-sync database also maps to MEDIA, the pref is
            // saved but bEnableNow becomes false and nothing is applied. For example, with media
            // databases A and B both on, turning A off leaves the MEDIA listener in place for B.
            boolean bEnableNow = true;
            
	    	if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "onNewCommand - COMMAND_ENABLE_AUTO_SYNC - Database Id = " + iDatabaseId + " AutoSync = " + bAutoSync + " Syncable = "+ bSyncable);

	    	// check if database is media and we disable it but any other medias are enabled 
	    	if (bAutoSync == false)
	    	{
	    		DataObserversManager.NotificationContentChanged notificationContentChanged = BConnectorFactory.getNotificationContent(iDatabaseId);
	    		if (notificationContentChanged != null && 
	    				notificationContentChanged == DataObserversManager.NotificationContentChanged.MEDIA)
	    		{
	    			int[] autoSyncDbIds = _sharedPreferencesManager.getAutoSyncDbs(getSupportedDatabases());
	    			if (autoSyncDbIds != null)
	    				for (int currentDatabaseId : autoSyncDbIds)
	    				{
	    					if (BConnectorFactory.getNotificationContent(currentDatabaseId) == DataObserversManager.NotificationContentChanged.MEDIA && 
	    						currentDatabaseId != iDatabaseId )
	    						bEnableNow = false;
	    				}
	    		}
	    	}
	    	
	    	// The per-database pref is saved before the in-memory list is updated, so the pref is
	    	// written even when the method returns early below.
	    	_sharedPreferencesManager.saveDbAutoSync(iDatabaseId, bAutoSync);
		    
	        Integer dbId = Integer.valueOf(iDatabaseId);
            
	        if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "setAutoSyncPref - ArrayList = " + _autoSyncDatabaseList.toString());
	        
            // The id is added or removed only when its state changes, so the list never holds
            // duplicates.
            if(_autoSyncDatabaseList.contains(dbId))
            {
                if(!bAutoSync)
                {
                    _autoSyncDatabaseList.remove(dbId);
                }
            }
            else
            {
                if(bAutoSync)
                {
                    _autoSyncDatabaseList.add(dbId);
                }
            }

                 
		    // SyncAtAnyChange becomes AT_CHANGES while any database remains on, and MANUAL once
		    // the list empties. onCreate uses this value to decide whether to restore auto-sync.
		    boolean autoSyncActivated = false;
		    
		    if(!_autoSyncDatabaseList.isEmpty())
		    {
		        autoSyncActivated = true;
		    }
		    
		    // update the global auto sync pref to get the possibility to enable autosync again after changing it
            _sharedPreferencesManager.putInt("SyncAtAnyChange", autoSyncActivated ? 
                    PREFS_BACKUP_MODE_AT_CHANGES:PREFS_BACKUP_MODE_MANUAL);
            _sharedPreferencesManager.commit();

            if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "setAutoSyncPref - Activated = " + autoSyncActivated);

            if (!bEnableNow)
            	return;
            
            // During a sync the change is not applied now. At the end of the sync, launchSync
            // registers listeners again from the saved list.
            if ( !isSyncOngoing())
		    {
		        if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onNewCommand - COMMAND_ENABLE_AUTO_SYNC - no sync is ongoing, then enable now.");
		        enableAutoSyncForDatabase(bAutoSync, bSyncable, iDatabaseId);	        
            }
            else
	        {
	            if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "onNewCommand - COMMAND_ENABLE_AUTO_SYNC - don't enable now, since a sync is ongoing.");
	        }
		}
		else if(sCommand.equalsIgnoreCase("service.sync.SyncManager.setcalendarid"))
		{
            // The calendar id is stored as given and is -1 when the extra is absent.
            long id = intent.getLongExtra("calendarid", -1);
            CalendarTools.saveCalendarIdForSync(_context, _sharedPreferencesManager, id);
		}
		else if(sCommand.equalsIgnoreCase("service.sync.SyncManager.setcalendaraccount"))
		{
			// Account ids here are hash codes of calendar accounts, as saveCalendarAccount
			// compares them.
			int accountId = intent.getIntExtra("calendaraccountid", 0);
			saveCalendarAccount(accountId);
		}
		else if(sCommand.equalsIgnoreCase("service.sync.SyncManager.forceslowsync"))
		{
			// A null or empty id array forces a slow sync on all databases.
			int[] dbIds = intent.getIntArrayExtra("dbids");
			forceSlowSync(dbIds);
		}
    	else if(sCommand.equalsIgnoreCase("service.sync.SyncManager.get_pending_count"))
    	{
    		// Each request starts a new thread and replaces the previous reference. An absent or
    		// empty id array does nothing.
    		final int[] dbIds = intent.getIntArrayExtra("dbids");
    		if (dbIds != null && dbIds.length > 0){
    			if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "getPendingCount - COMMAND_GET_PENDING_COUNT - receive databases = " + Arrays.toString(dbIds));
                _bThreadPendingCountStop = false;
                _threadPendingCount = new Thread(new SyncManager$PendingCountRunnable(this, dbIds));
                _threadPendingCount.start();
    		}
    	}
    	else if(sCommand.equalsIgnoreCase("service.sync.SyncManager.resetsyncinfo"))
        {
		    cleanService();
        }
        else if(sCommand.equalsIgnoreCase("service.sync.SyncManager.synclogin"))
        {
            // Stores the given login and password in the credentials object and marks them
            // validated.
            String sLogin = intent.getStringExtra("username");
            String sPassword = intent.getStringExtra("password");

            if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "syncLogin for user "+ sLogin);
            
            if (_credentialsShareObject != null)
            {
                _credentialsShareObject.setLoginAndPassword(sLogin, sPassword);
                _credentialsShareObject.setValidated(true);
            }
            else
            {
                Log.e(CoreConfig.logTag, TAG + "syncLogin no Credentails Share Object !!!");
            }
        }
        else if(sCommand.equalsIgnoreCase("service.sync.SyncManager.synclogout"))
        {
            // Clears stored credentials and resets the HTTP cookies.
            syncLogout(true);
            BHttpConnection.initCookies(_context);
        }
        else if(sCommand.equalsIgnoreCase("service.sync.SyncManager.accountupdated"))
        {
            // Resets every database mapping and drops the launcher's sync data.
            resetDatabaseMappings();
            _remoteSyncManager.resetSyncData();
        }

		else if(sCommand.equals("service.sync.SyncManager.sethttpheaders"))
		{
			if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onNewCommand COMMAND_SET_HTTP_HEADERS");
			Bundle paramsBundle = intent.getBundleExtra("headers");
			if(paramsBundle != null && !paramsBundle.isEmpty())
				{
					Map<String, String> params = (Map<String, String>)paramsBundle.getSerializable("headers_map");
					if(!params.isEmpty() && params.entrySet() != null)
					{
						if(params.entrySet() != null)
						{
							Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
							if(it != null)
							{
								if(_specificHttpHeaders == null)
									_specificHttpHeaders = new HashMap<String, String>();
								
								while(it.hasNext())
								{
									Map.Entry<String, String> entry = it.next();
									_specificHttpHeaders.put(entry.getKey(), entry.getValue());
									
									if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "onNewCommand COMMAND_SET_HTTP_HEADERS : add (" + 
										entry.getKey() +", " + entry.getValue() + ")");
								}
							}
						}
					}
					else
					{
						_specificHttpHeaders = null;
                        if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "onNewCommand COMMAND_SET_HTTP_HEADERS : no specific headerfield to add");
					}
				}
			else
			{
				
				_specificHttpHeaders = null;
				if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "onNewCommand COMMAND_SET_HTTP_HEADERS : no specific headerfield to add");
			}
			
							
			ObjectOutputStream objectOutput = null;
			try{
				File file = _context.getFileStreamPath(FILENAME_SPECIFIC_HEADERS);
				if(file != null)
				{
					if(!file.exists())
						file.createNewFile();
					
					// MODE_PRIVATE overwrites any previous content of the file.
					objectOutput = new ObjectOutputStream(_context.openFileOutput(FILENAME_SPECIFIC_HEADERS, Context.MODE_PRIVATE));
					if(_specificHttpHeaders != null)
						objectOutput.writeObject(_specificHttpHeaders);
					else
						objectOutput.writeObject(new HashMap<String, String>());
					
					objectOutput.close();
					if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "saveSpecificHeaders - COMMAND_SET_HTTP_HEADERS the configured headers map has been successfully saved");
				}
			} catch (FileNotFoundException e) {
				Log.e(CoreConfig.logTag, TAG + "saveSpecificHeaders - COMMAND_SET_HTTP_HEADERS file " + FILENAME_SPECIFIC_HEADERS + " not found: ", e);
			} catch (IOException e) {
				Log.e(CoreConfig.logTag, TAG + "saveSpecificHeaders - COMMAND_SET_HTTP_HEADERS An IOException occured when saving map: ", e);
			} finally{
				if(objectOutput != null)
				{
					try {
						objectOutput.close();
					} catch (IOException e) {
						Log.e(CoreConfig.logTag, TAG + "onNewCommand", e);
					}
				}
			}					
		}
        else if (sCommand.equals("service.sync.SyncManager.sethttpcookies")){
        	if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onNewCommand COMMAND_SET_HTTP_COOKIES");
        	_cookiesManager.loadCookies(_context);
			Map<String, Cookie> cookiesMap = _cookiesManager.getCookies();
        	
        	Bundle paramsBundle = intent.getBundleExtra("cookies");
        	// check if bundle is not null
        	if(paramsBundle != null)
        	{
        		Map<String, String> params = (Map<String, String>)paramsBundle.getSerializable("cookies_map");
        		String sUrl = _serverUrl;
        		// check if parameters and bundle is not empty and server url is not empty
        		if(!params.isEmpty() && params.entrySet() != null && !TextUtils.isEmpty(sUrl))
					{
						if(params.entrySet() != null)
						{
							Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
							if(it != null)
							{
								if(cookiesMap == null)
									cookiesMap = new HashMap<String, Cookie>(paramsBundle.size());
								
								while(it.hasNext())
								{
									Map.Entry<String, String> entry = it.next();
									String sName = entry.getKey();
									String sValue = entry.getValue();
									BasicClientCookie cookie = new BasicClientCookie(sName,sValue);
									cookie.setComment(EXTERNAL_SDK_COOKIE);
									// Uri.getHost drops the scheme, port and path, so the cookie
									// is bound to the server host only.
									cookie.setDomain(Uri.parse(sUrl).getHost());
									cookie.setPath("/");
									cookiesMap.put(entry.getKey(), cookie);
									
									if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onNewCommand COMMAND_SET_HTTP_COOKIES : add cookie {"+ 
										sName +", " + cookie.toString() + "}");
								}
							}
						}
						// The flag reaches the transport through setHttpParameters, which runs
						// before each launch.
						_hasExternalCookies = true;
					}
					else
					{
						removeStoredCookies();
					}
				}
        	else {
        		removeStoredCookies();
        	}
        	_cookiesManager.setCookies(cookiesMap);
        	_cookiesManager.saveCookies(_context);
			_sharedPreferencesManager.putBoolean("prefsynchassdkexternalcookies", _hasExternalCookies);
			_sharedPreferencesManager.commit();
        }
       else if(sCommand.equals("service.sync.SyncManager.setsyncdeviceinfoparameters")){
    	   
    	   if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onNewCommand COMMAND_SET_SYNC_DEVICE_INFO_PARAMETERS");
    	   
    	   Bundle paramsBundle = intent.getBundleExtra("sync_params");
    	// check if bundle is not null
       	if(paramsBundle != null)
       	{
       		DeviceInfo params = (DeviceInfo)paramsBundle.getSerializable("sync_device_info_parameters_map");
       		if(params != null && !TextUtils.isEmpty(params.getFirmware())
       				&& !TextUtils.isEmpty(params.getSoftware())
       				&& !TextUtils.isEmpty(params.getManufacturer())
       				&& !TextUtils.isEmpty(params.getOem())
       				&& !TextUtils.isEmpty(params.getModel()))
       		{
       			
       			if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "onNewCommand COMMAND_SET_SYNC_DEVICE_INFO_PARAMETERS deviceInfo.getFirmware() "+ 
       				params.getFirmware() + " " + params.getSoftware() + " " + params.getManufacturer() + " " + params.getOem() + " " + params.getModel());
       			
       			if( _remoteSyncManager != null && _remoteSyncManager.getSyncInfos() != null )
       			{
       				_remoteSyncManager.getSyncInfos().setDeviceInfo(SyncTools.getTDeviceInfo(params));
       			}
       			else
       			{
       				Log.e(CoreConfig.logTag, TAG + "onNewCommand COMMAND_SET_SYNC_DEVICE_INFO_PARAMETERS invalid object ");
       			}
       			
       		}
       		else
       		{
       		    Log.e(CoreConfig.logTag, TAG + "onNewCommand COMMAND_SET_SYNC_DEVICE_INFO_PARAMETERS invalid parameter");
       		}
       	}
       }
       else if(sCommand.equals("service.sync.SyncManager.setcontactsyncaccountparameters")){
    	   
    	   if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onNewCommand COMMAND_SET_CONTACT_SYNC_ACCOUNT_PARAMETERS");
    	   
    	   Bundle paramsBundle = intent.getBundleExtra("sync_params");
    	   if(paramsBundle != null)
    	   {
    		   ResultReceiver receiver = intent.getParcelableExtra("result_receiver_param");
    		   ArrayList params = (ArrayList)paramsBundle.getSerializable("sync_account_parameters_map");
    		   
    		   if(params == null || params.isEmpty())
    		   {
    			   Log.e(CoreConfig.logTag, TAG + "onNewCommand COMMAND_SET_CONTACT_SYNC_ACCOUNT_PARAMETERS invalid paramaters");
    		   }
    		   else
    		   {
    			   boolean bCheck = false;
    			   if(_accountController != null)
    			   {
        			   bCheck = _accountController.setContactAccounts(SyncTools.getContactSyncAccounts(_context, _accountController, params));
	        			   if(bCheck)
	        				   checkAccount();
	        			   else
	        			   {
						  Log.e(CoreConfig.logTag, TAG + "onNewCommand COMMAND_SET_CONTACT_SYNC_ACCOUNT_PARAMETERS: account refused.");
    			   }
    		   }
    			   else
    			   {
    				   Log.e(CoreConfig.logTag, TAG + "onNewCommand COMMAND_SET_CONTACT_SYNC_ACCOUNT_PARAMETERS: no account controller.");
    			   }
    			   
    			   if(receiver != null)
        			   receiver.send(RECEIVER_RESULT_CODE_SET_SYNC_ACCOUNT_PARAMS, paramsBundle);
    		   }
    	   }	
       	}
       	else if(sCommand.equals("service.sync.SyncManager.setsyncparameters")){
        	   
        if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onNewCommand COMMAND_SET_SYNC_PARAMETERS");

        Bundle paramsBundle = intent.getBundleExtra("sync_params");
        String sLog = ""; 

        if(paramsBundle != null)
        {
        	ResultReceiver receiver = intent.getParcelableExtra("result_receiver_param");
            HashMap<SyncConfigKey, Object> params = (HashMap<SyncConfigKey, Object>)paramsBundle.getSerializable("sync_parameters_map");

            boolean bSave = false;

            if(params == null || params.isEmpty())
            {
            	// Transfer modes are read again from prefs when sync over Wi-Fi is configured.
            	// Otherwise both are forced to 3G.
            	_serverUrl = _syncServiceParam.syncServerUrl;
            	// reset server url with the sync parameter file
				if(_syncServiceParam.syncOverWifi)
                {
					loadTransferModes();
                }
                else
                { 
                    _syncTransferModeAuto = SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G;
                    _syncTransferModeManual = SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G;
                }   

                _syncWhileRoaming = _syncServiceParam.syncWhileRoaming;
                _journalSize = _syncServiceParam.journalSize;
                _enableAuthMd5 = _syncServiceParam.enableAuthMD5;
                _stopSyncLowBattery = _syncServiceParam.stopSyncLowBattery;
                _cleanServiceAfterSimSwap = _syncServiceParam.cleanServiceAfterSimSwap;
                
                // Save new set of configuration
                _sharedPreferencesManager.putInt("prefssynchistorysize", _journalSize);
                _sharedPreferencesManager.putBoolean("prefauhenticatioonmd5", _enableAuthMd5);
                _sharedPreferencesManager.putBoolean("prefstoplowbattery", _stopSyncLowBattery);
                _sharedPreferencesManager.putBoolean("prefresetdataaftersimswap", _cleanServiceAfterSimSwap);

                saveTransferModes();
                _sharedPreferencesManager.putBoolean("prefsyncwhileroaming", _syncWhileRoaming);
        		_sharedPreferencesManager.putString("prefsyncserverurl", _serverUrl);
                _sharedPreferencesManager.commit();
            }
        	else {

        	    // This key sets both the manual and the auto mode. saveTransferModes commits on
        	    // its own, independent of bSave.
        	    if(params.get(SyncConfigKey.SYNC_TRANSFER_MODE) != null)
        	    {
        	    	SyncConfigTransferMode transferMode = (SyncConfigTransferMode)params.get(SyncConfigKey.SYNC_TRANSFER_MODE);   	
        	    	if(CoreConfig.DEBUG)  sLog = "onNewCommand: transferMode =  " + transferMode;
        	    	
        	    	if (_syncTransferModeManual != transferMode) 
        	    	{
        			   _syncTransferModeManual = transferMode;
        			   _syncTransferModeAuto = transferMode;
        			   saveTransferModes();
        	    	}
 	    		    	
        	    }
        	    
        	    
        	
        	// This key changes the auto mode alone and saves it right away.
        	if(params.get(SyncConfigKey.SYNC_TRANSFER_MODE_AUTO) != null)
        	{
        		SyncConfigTransferMode transferMode = (SyncConfigTransferMode)params.get(SyncConfigKey.SYNC_TRANSFER_MODE_AUTO);   	
        		if(CoreConfig.DEBUG)  sLog = "onNewCommand: transferModeAuto =  " + transferMode;
        		if (_syncTransferModeAuto != transferMode)
        		{
        			_syncTransferModeAuto = transferMode;               
        			_sharedPreferencesManager.saveTransferMode(_syncTransferModeAuto, _syncServiceParam.transferModeAuto);
        		}
        	}
        	if(params.get(SyncConfigKey.SYNC_WHILE_ROAMING) != null)
            {
        		boolean bSyncWhileRoaming = (Boolean)params.get(SyncConfigKey.SYNC_WHILE_ROAMING);
                if(CoreConfig.DEBUG)  sLog += " sync while roaming =  " + bSyncWhileRoaming;
                
                if (_syncWhileRoaming != bSyncWhileRoaming)
                {
                    bSave = true;
                	_syncWhileRoaming = bSyncWhileRoaming;
                	_sharedPreferencesManager.putBoolean("prefsyncwhileroaming", _syncWhileRoaming);
                }
            }
            if(params.get(SyncConfigKey.ENABLE_AUTHENTICATION_MD5) != null){
                boolean bEnable = (Boolean)params.get(SyncConfigKey.ENABLE_AUTHENTICATION_MD5);
                if(CoreConfig.DEBUG)  sLog +=  " enable authentication MD5 =  " + bEnable;
                
                if (_enableAuthMd5 != bEnable){
                    bSave = true;
                    _enableAuthMd5 = bEnable;
                    _sharedPreferencesManager.putBoolean("prefauhenticatioonmd5", _enableAuthMd5);
                    // The launcher is updated immediately, so the next launch uses the new MD5
                    // setting.
                    if(_remoteSyncManager != null)
                    	_remoteSyncManager.getSyncInfos().setAuthMd5(_enableAuthMd5);
                }
            }

            if(params.get(SyncConfigKey.SYNC_RESET_DATA_AFTER_SIM_SWAP) != null){
                boolean bCleanSync = (Boolean)params.get(SyncConfigKey.SYNC_RESET_DATA_AFTER_SIM_SWAP);
                if(CoreConfig.DEBUG)  sLog += " clean service after simswap =  " + bCleanSync;

                if( _cleanServiceAfterSimSwap != bCleanSync){
                    bSave = true;
                    _cleanServiceAfterSimSwap = bCleanSync;
                    _sharedPreferencesManager.putBoolean("prefresetdataaftersimswap", _cleanServiceAfterSimSwap);
                }
            }

            if(params.get(SyncConfigKey.SYNC_STOP_LOW_BATTERY) != null){
                boolean bCleanSync = (Boolean)params.get(SyncConfigKey.SYNC_STOP_LOW_BATTERY);
                if(CoreConfig.DEBUG)  sLog +=  " stop sync if low battery =  " + bCleanSync;

                if( _stopSyncLowBattery != bCleanSync){
                    bSave = true;
                    _stopSyncLowBattery = bCleanSync;
                    _sharedPreferencesManager.putBoolean("prefstoplowbattery", _stopSyncLowBattery);
                }
            }

            // A value of -1 leaves the history size unchanged. Any other value is stored, and
            // existing history is trimmed through SyncProvider.trimHistory at once.
            if(params.containsKey(SyncConfigKey.SYNC_HISTORY_SIZE))
            {
                int iNewJournalSize = (Integer)params.get(SyncConfigKey.SYNC_HISTORY_SIZE);

                if (iNewJournalSize != -1)
                {
                    _journalSize = iNewJournalSize;
                    if(CoreConfig.DEBUG) sLog += " change history size to " + _journalSize;

                    _sharedPreferencesManager.putInt("prefssynchistorysize", _journalSize);
                    bSave = true;
                    SyncProvider.trimHistory(_context, iNewJournalSize);
                }
            }

            // An empty or invalid server URL returns at once. Keys after it, the commit and the
            // receiver reply are then skipped for this request.
            if(params.containsKey(SyncConfigKey.SERVER_URL))
            {
            	String sServerUrl = (String)params.get(SyncConfigKey.SERVER_URL);
            	
                if(TextUtils.isEmpty (sServerUrl))
                {
                    Log.i(CoreConfig.logTag, TAG + "The server url has not been configured. It must not be empty.");
                    return;
                }
            	
                if (!Utils.isValidUrl(sServerUrl))
                {
                	Log.e(CoreConfig.logTag, TAG + "The following url is invalid: " + sServerUrl);
                	return;
                }
                
                // The URL is stored only when none is set yet or it differs from the current one.
                if (!TextUtils.isEmpty(_serverUrl))
                {
                    if (sServerUrl.compareTo(_serverUrl)!=0)
                	{
                        setServerUrl(sServerUrl, false);
                		bSave = true;
                	}
                }
                else
                {
                    setServerUrl(sServerUrl, false);
                	bSave = true;
                }
            }

            // The Wi-Fi URL writes the same _serverUrl field, so a valid one that differs from the
            // URL just set replaces it. Unlike SERVER_URL, an empty or invalid value here is
            // ignored instead of ending the command.
            if(params.containsKey(SyncConfigKey.SERVER_WIFI_URL))
            {
            	String sServerUrl = (String)params.get(SyncConfigKey.SERVER_WIFI_URL);
            	
            	if(!TextUtils.isEmpty (sServerUrl))
            	{
            		if(!Utils.isValidUrl(sServerUrl))
            		{
            			Log.e(CoreConfig.logTag, TAG + "The following url is invalid: " + sServerUrl);
            		}                            		
            		else if (TextUtils.isEmpty(_serverUrl) || sServerUrl.compareTo(_serverUrl) !=0)
            		{
                        setServerUrl(sServerUrl, false);
            			bSave = true;
            		}
            	}
            }
            
            if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + sLog);
            
            // setServerUrl was called with false, so this single commit also persists the URL.
            if (bSave)
            {
            	_sharedPreferencesManager.commit();
                if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onNewCommand save sync parameters in sync account");
            }

            if(receiver != null)
                receiver.send(RECEIVER_RESULT_CODE_SET_SYNC_PARAMS, paramsBundle);
           }
        }	                             		    
        }
       	else if(sCommand.equals("service.sync.SyncManager.getsyncparameters")){
    	   if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onNewCommand COMMAND_GET_SYNC_PARAMETERS");
    	   ResultReceiver receiver = intent.getParcelableExtra("result_receiver_param");
    	   
    	   HashMap<SyncConfigKey, Object> paramsMap = new HashMap<SyncConfigKey, Object>();
    	   paramsMap.put(SyncConfigKey.SYNC_WHILE_ROAMING, _syncWhileRoaming);
    	   loadTransferModes();
    	   paramsMap.put(SyncConfigKey.SYNC_TRANSFER_MODE, _syncTransferModeManual);
    	   if (_syncTransferModeManual != _syncTransferModeAuto)
    		   paramsMap.put(SyncConfigKey.SYNC_TRANSFER_MODE_AUTO, _syncTransferModeAuto);
    	   
    	   paramsMap.put(SyncConfigKey.SYNC_STOP_LOW_BATTERY, _stopSyncLowBattery);
    	   paramsMap.put(SyncConfigKey.SYNC_RESET_DATA_AFTER_SIM_SWAP, _cleanServiceAfterSimSwap);
    	   paramsMap.put(SyncConfigKey.ENABLE_AUTHENTICATION_MD5, _enableAuthMd5);
    	   paramsMap.put(SyncConfigKey.SYNC_HISTORY_SIZE, _journalSize);
    	   paramsMap.put(SyncConfigKey.SERVER_URL, _serverUrl);
    	   paramsMap.put(SyncConfigKey.SERVER_WIFI_URL, _serverUrl);
    	   
    	   Bundle paramsBundle = new Bundle();
    	   paramsBundle.putSerializable("sync_params", paramsMap);
    	   

           // Contact accounts are added only when an account controller exists.
           if(_accountController != null){
               paramsBundle.putSerializable("sync_account_parameters_map", (ArrayList) SyncTools.getSyncAccountsSynchronized(_accountController.getContactAccounts()));
           }else{
               Log.e(CoreConfig.logTag, TAG + "onNewCommand COMMAND_GET_SYNC_PARAMETERS _accountController Not defined");
           }
                         
            //set declared dbids map
            paramsBundle.putIntArray("declared_dbids", getSupportedDatabases());
            
            
            //set databaseParametersMap
            int[] supportedDatabases = getSupportedDatabases();
            // Every supported database starts with auto-sync and scheduling off and profile SYNC,
            // and flags are then turned on from the saved lists. For example, with SyncAtAnyChange
            // 5 and saved auto-sync ids [2], only database 2 gets ENABLE_AUTO_SYNC true.
            if(supportedDatabases != null && supportedDatabases.length > 0){

                /* By default, we put all parameters at false */
                HashMap<Object, HashMap<SyncDatabaseConfigKey, Object>> dbConfOptions = new HashMap<Object, HashMap<SyncDatabaseConfigKey,Object>>(supportedDatabases.length);
                for(int i=0; i<supportedDatabases.length; i++) {


                    HashMap<SyncDatabaseConfigKey, Object> elementHashMap = new HashMap<SyncDatabaseConfigKey, Object>();
                    
                    elementHashMap.put(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC, false);
                    elementHashMap.put(SyncDatabaseConfigKey.ENABLE_SCHEDULING, false);
                    elementHashMap.put(SyncDatabaseConfigKey.BACKGROUND_SYNC_PROFILE, SyncProfile.SYNC);

                    dbConfOptions.put(SyncTools.getDatabase(supportedDatabases[i]), elementHashMap);
                }

                int onSyncAtChange = _sharedPreferencesManager.getInt("SyncAtAnyChange", PREFS_BACKUP_MODE_MANUAL);
                int onSyncSchedule = _sharedPreferencesManager.getInt("SyncSchedule", PREFS_BACKUP_MODE_MANUAL);   

                if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onNewCommand COMMAND_GET_SYNC_PARAMETERS - At any change mode = " + onSyncAtChange + " - Schedule mode = " + onSyncSchedule);

                // With both modes MANUAL, every per-database flag stays false.
                if(onSyncAtChange == PREFS_BACKUP_MODE_MANUAL && onSyncSchedule == PREFS_BACKUP_MODE_MANUAL){
                  // Nothing to configure
                }else{


                    int[] dbIds = _sharedPreferencesManager.getAutoSyncDbs(getSupportedDatabases());

                    if(dbIds != null && dbIds.length > 0) {

                        for(int i = 0; i< dbIds.length; i++){

                        	HashMap<SyncDatabaseConfigKey, Object> elementHashMap = dbConfOptions.get(SyncTools.getDatabase(dbIds[i]));
                        	
                            // Auto-sync is reported only for AT_CHANGES. A saved id with no entry
                            // in the per-database map is skipped by the null check.
                            if(onSyncAtChange == PREFS_BACKUP_MODE_AT_CHANGES) {
                                if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onNewCommand COMMAND_GET_SYNC_PARAMETERS - Enable AtAnyChange for DB Id = " + dbIds[i]);
                                if (elementHashMap != null) elementHashMap.put(SyncDatabaseConfigKey.ENABLE_AUTO_SYNC, true);
                            }
                        }

                    } else {
                        if(CoreConfig.DEBUG) Log.i(CoreConfig.logTag, TAG + "onNewCommand COMMAND_GET_SYNC_PARAMETERS no database declared for autosync");
                    }

                    int[] scheduledDbIds = _sharedPreferencesManager.getScheduledSyncDbs(getSupportedDatabases());

                    if(scheduledDbIds != null && scheduledDbIds.length > 0) {

                        for(int i = 0; i< scheduledDbIds.length; i++){
                        	
                            HashMap<SyncDatabaseConfigKey, Object> elementHashMap = dbConfOptions.get(SyncTools.getDatabase(scheduledDbIds[i]));
                            // Scheduling is reported only for the daily, weekly and monthly modes.
                            if (onSyncSchedule == PREFS_BACKUP_MODE_DAILY || onSyncSchedule == PREFS_BACKUP_MODE_WEEKLY || onSyncSchedule == PREFS_BACKUP_MODE_MONTHLY) {
                                if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onNewCommand COMMAND_GET_SYNC_PARAMETERS - Enable Scheduling for DB Id = " + scheduledDbIds[i]);
                                    if (elementHashMap != null) elementHashMap.put(SyncDatabaseConfigKey.ENABLE_SCHEDULING, true);
                            } 
                        }

                    } else {
                        if(CoreConfig.DEBUG) Log.i(CoreConfig.logTag, TAG + "onNewCommand COMMAND_GET_SYNC_PARAMETERS no database declared for scheduling");
                    }
                }

                paramsBundle.putSerializable("sync_database_configuration_parameters_map", dbConfOptions);

            } else {
                Log.e(CoreConfig.logTag, TAG + "onNewCommand COMMAND_GET_SYNC_PARAMETERS no database declared");
            }
           
           
          //set scheduling
          
          HashMap<SyncSchedulingKey, Object> paramsSchedulingMap = new HashMap<SyncSchedulingKey, Object>();
          paramsSchedulingMap.put(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_WEEK, _sharedPreferencesManager.getInt("autonewsyncdayofweek", SyncScheduleController.defaultDayOfWeek));
          paramsSchedulingMap.put(SyncSchedulingKey.SYNC_SCHEDULING_DAY_OF_MONTH, _sharedPreferencesManager.getInt("autonewsyncdayofmonth", SyncScheduleController.defaultDayOfMonth));
          
          int scheduleType = _sharedPreferencesManager.getInt("SyncSchedule", PREFS_BACKUP_MODE_MANUAL);
          paramsSchedulingMap.put(SyncSchedulingKey.SYNC_SCHEDULING_MODE_DAILY, (scheduleType == PREFS_BACKUP_MODE_DAILY));
          paramsSchedulingMap.put(SyncSchedulingKey.SYNC_SCHEDULING_MODE_WEEKLY, (scheduleType == PREFS_BACKUP_MODE_WEEKLY));
          paramsSchedulingMap.put(SyncSchedulingKey.SYNC_SCHEDULING_MODE_MONTHLY, (scheduleType == PREFS_BACKUP_MODE_MONTHLY));
          // The reminder is reported only while no schedule mode is set.
          paramsSchedulingMap.put(SyncSchedulingKey.SYNC_SCHEDULING_REMINDER, ((scheduleType == PREFS_BACKUP_MODE_MANUAL ) && _syncScheduleController.isReminderEnabled()));
          
          paramsBundle.putSerializable("param_scheduling", paramsSchedulingMap);
          
          // With no receiver, the reply is built but never sent.
          if(receiver != null)
           	 receiver.send(RECEIVER_RESULT_CODE_GET_SYNC_PARAMS, paramsBundle);
    	   
        }
       	else _syncScheduleController.handleCommand(intent);
	}
	
	/**
	 * Returns canLaunchSync's result under the current roaming permission. Any refusal is written
	 * as a history row with that code, so the journal records why no sync ran.
	 */
	public final int checkSyncPreconditions(boolean bRoamingAutoSyncWanted) 
	{
		// check whether sync is allowed or not
		int iRet = canLaunchSync(isRoamingSyncAllowed());
		if (iRet != 0)
	    {
			SyncProvider.saveHistory(_context, 0, System.currentTimeMillis(), 0, 0, true, iRet, 0, null, true , -1, null, _journalSize);
		}

		return iRet;
	}

    /**
     * The queue decides when startSyncIfPossible runs for this parameter.
     */
    public final void enqueueSync(TSyncParam syncParam) 
    {
    	_syncQueueController.startSyncAsap(syncParam);
    }

	/**
	 * Runs startSyncIfPossible on a new thread or on the caller's thread. Any Throwable is logged
	 * and never reaches the caller.
	 */
	public final void startSync(final TSyncParam syncParam, boolean bBackGround)
	{
		if (bBackGround) {
			new Thread(new Runnable() {

				public void run() {
					try {
						startSyncIfPossible(syncParam);
					} catch (Throwable e) {
						Log.e(CoreConfig.logTag, TAG + "startSyncIfPossible - Throwable " + e.getMessage(), e);
					}
				}
			}).start();
		} else {
			try {
				startSyncIfPossible(syncParam);
			} catch (Throwable e) {
				Log.e(CoreConfig.logTag, TAG + "startSyncIfPossible - Throwable " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Forwards sync events to the API as a TSyncEvent unless the current parameter is absent or
	 * silent. In native account mode, an event whose iSyncEnd is 2048 or 2 also asks the platform
	 * to sync the matching authority. Always returns true.
	 */
	@Override
	public final boolean onSyncEvent(int iEvent, int iSyncEnd, String display, long sentSize, long size, long sentItems, long itemCount, int iNotifyRetcode) 
	{   
		if ((_syncParam != null) && (!_syncParam.isSilentMode())) 
		{
			if (_accountController.getMode() == AccountController.AccountControllerMode.MODE_NATIVE) 
            {
				String type = null;
				if (iSyncEnd == 2048) {
					type = CalendarTools.Calendars.calendarAuthority;
				} else if (iSyncEnd == 2) {
					type = "com.android.contacts";
				}
				
				if (!TextUtils.isEmpty(type))
					_accountController.requestSync(type, false);
			}

			// The event carries the current parameter's sync type along with the progress counts
			// and the notify code.
			DeviceServiceApi.sendBroadcast(_context, "send_api_event", new Intent().putExtra("ApiLauncherClass", _apiLauncherClass).putExtra(PARAM_SYNC_EVENT, 
					new TSyncEvent(iEvent, iSyncEnd, display, sentSize, size, sentItems, itemCount, iNotifyRetcode, _syncParam.getSyncType())));
		}
		else 
		{
			if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "event isSilentMode");
		}
		
		return true;
	}

	/**
	 * Resumes only a sync that low battery stopped, and only when none is running and the
	 * stop-on-low-battery setting is still on.
	 */
	@Override
	public final void onBatteryLevelGood() 
	{
		if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "batteryLevelGood");

		if(!_syncSuspendedBattery || isSyncOngoing() || !_stopSyncLowBattery) 
		{
            if(LOCAL_DEBUG) Log.w(CoreConfig.logTag, TAG + "batteryLevelGood no current sync or not previously suspended");
			return;
		}
        
		if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "batteryLevelGood resume the last sync");

		resumeLastSync();
		_syncSuspendedBattery = false;

	}

	/**
	 * The launcher gets the forced mobile network type while a mobile connection is forced, and
	 * the phone's current network type otherwise.
	 */
	public final void updateNetworkType()
	{
		if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "updateNetworkType");
		if(_remoteSyncManager != null)
		{
			if (_network3GTools.isForceMobileConnection())
			{
				if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "updateNetworkType force 3G");
				
				_remoteSyncManager.getSyncInfos().setNetworkType(_network3GTools.getNetWorkType()); 
			}
			else
			{
			    if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "updateNetworkType getNetWorkType");
			    
			    _remoteSyncManager.getSyncInfos().setNetworkType(_phoneStateShareObject.getNetWorkType());
			}
		}
	}

	/**
	 * Turns a content change into a queued sync. CONTACT queues database 2 and EVENT queues 2048.
	 * SYNC_ACCOUNT queues 1 and 2 without stopIfNoChange, but only in raw-contacts mode. Any other
	 * type leaves ids null, and nothing is queued.
	 */
	@Override
	public final void onContentChanged(DataObserversManager.NotificationContentChanged notifContentChanged) 
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onContentChangedNotification - Receive notification on type=" + notifContentChanged);
		
		if (notifContentChanged == null)
		{
			Log.e(CoreConfig.logTag, TAG + "onContentChangedNotification - invalid parameter");
			return;
		}
		TSyncParam syncParam = new TSyncParam(_context);
		
		syncParam.setSyncMainType("sync");
		syncParam.setSyncCmd(1);
		// Sync type 2 selects the auto transfer mode in setTransferModePerConnector and makes the
		// request subject to the minimum delay in startSyncIfPossible.
		syncParam.setSyncType(2);
		syncParam.setStopIfNoChange(true);
		
		syncParam.setRetrySync(false);
		syncParam.setRestartSyncAtEnd(true);
		syncParam.setEnqueueIfNotExist(true);
		
		// Roaming permission is fixed when the request is built, from the settings at that moment.
		syncParam.setRoaming(isRoamingSyncAllowed());
		
		switch (notifContentChanged)
		{
		case CONTACT:
			if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "onContentChangedNotification - CONTACT");
        	syncParam.setDbIds(new int[] {2});
			break;
		case EVENT:
			if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "onContentChangedNotification - EVENT");
        	syncParam.setDbIds(new int[] {2048});
			break;
		case SYNC_ACCOUNT:
            if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "onContentChangedNotification - SYNC_ACCOUNT");

            if (_accountController != null && _accountController.getMode() == AccountController.AccountControllerMode.MODE_RAWCONTACTS) {
                syncParam.setDbIds(new int[] {1, 2});
                syncParam.setStopIfNoChange(false);
            }            
            break;
            default :
                break;
		}
		
		if (syncParam.getDbIds() != null)
		{
		    setSyncModes(syncParam);
		    setSyncNotifsUI(syncParam);
		    setTransferModePerConnector(syncParam);
			_syncQueueController.startSyncAsap(syncParam);
		}
		else
			if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "onContentChangedNotification - not on a syncable database");
	}

	/**
	 * SYNC pushes start a sync through onNewPushCommand. SYNC_SETTINGS pushes update credentials,
	 * server URL, roaming and schedule.
	 */
	@Override
	public final void onPushNotification(PushNotificationManager.PushNotificationCommand command, Object o) 
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onPushNotification - Receive notification on type=" + command);
		if (command == PushNotificationManager.PushNotificationCommand.SYNC) {
            if (o != null) {
                if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "onPushNotification - Call onNewCommand.");
        		 onNewPushCommand(o);
            } else{
            	Log.e(CoreConfig.logTag, TAG + "onPushNotification - Error: result object is null.");
            }
            
        } else if (command == PushNotificationManager.PushNotificationCommand.SYNC_SETTINGS) {
        	if(o instanceof SettingsParameters)
        	{
        		SettingsParameters paramsObject = (SettingsParameters)o;
        		// Account settings are applied when at least one of login, password, URL or sync
        		// mode is present.
        		if(paramsObject.userAddress != null || paramsObject.serviceCode != null || paramsObject.serviceAddress != null || paramsObject.syncMode != -1){
	        		String login = paramsObject.userAddress;
					String password = paramsObject.serviceCode;
					String serverUrl = paramsObject.serviceAddress;
					int roaming = paramsObject.syncMode;
					if (LOCAL_DEBUG) Log.v(CoreConfig.logTag, TAG + "saveAccountSettings");

					// With a credentials object, login and password are set and a URL is stored
					// and committed, while roaming is left untouched. Without one, roaming comes
					// from syncMode: 3 gives true, -1 keeps isRoamingSyncAllowed, and any other
					// value gives false. The URL, with null turned into empty, is then saved
					// together with the roaming pref.
					if(_credentialsShareObject != null){
	
						if(login != null || password != null)
						{
							_credentialsShareObject.setLoginAndPassword(login, password);
							_credentialsShareObject.setValidated(true);
						}
						
						if(serverUrl != null)
		                    setServerUrl(serverUrl, true);
						
					}else{

						boolean bRoaming;
			            if(roaming != -1)
			                bRoaming = (roaming == 3);
			            else
			                bRoaming = isRoamingSyncAllowed();
	
						_syncWhileRoaming = bRoaming;
	
						if(serverUrl == null)
							serverUrl="";
						
						setServerUrl(serverUrl, false);
	
					   _sharedPreferencesManager.putBoolean("prefsyncwhileroaming", _syncWhileRoaming);
					   _sharedPreferencesManager.commit();
					}
                }

        		// Schedule values are forwarded when any of them is set, -1 marking an unset
        		// value.
        		if(paramsObject.scheduleType != -1 || paramsObject.scheduleParam1 != -1 || paramsObject.scheduleParam2 != -1)
        			_syncScheduleController.setScheduleMode(paramsObject.scheduleType, paramsObject.scheduleParam1, paramsObject.scheduleParam2);
        	}
        	else {
                Log.e(CoreConfig.logTag, TAG + "onSyncSettings - Error: parameter illegal.");
            }
            
        }
	}	

	/**
	 * After a login or account finalization with code 0 or 409, a non-empty sync URL from the user
	 * directory is stored and broadcast so API launchers pick it up. A logout wipes the service.
	 */
	@Override
	public final void onUserDirectoryResult(String command, int retCode, String response) 
	{
		if(command == null) {
			Log.e(CoreConfig.logTag, TAG + "onCommand - invalid command");
			return;
		}

		if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "onCommand - Command = " + command + " RetCode = " + retCode + " ResponseValue = " + response);
		
		if(command.compareToIgnoreCase("service.user.command.login") == 0 ||
		   command.compareToIgnoreCase("service.user.command.finalizeaccount") == 0)
		{
		    // Only return codes 0 and 409 count as success here.
		    if (retCode == 0 || retCode == 409) {
                if (_userDirectoryShareObject != null && !TextUtils.isEmpty(_userDirectoryShareObject.getServiceUrl(IUserShareObject.TypeService.SYNC))) {
                	setServerUrl(_userDirectoryShareObject.getServiceUrl(IUserShareObject.TypeService.SYNC), true);
                	// The launchers of the API take the new server url into their parameters.
                	HashMap<SyncConfigKey, Object> urls = new HashMap<SyncConfigKey, Object>();
                	urls.put(SyncConfigKey.SERVER_URL, _serverUrl);
                	Bundle params = new Bundle();
                	params.putSerializable("sync_parameters_map", urls);
                	DeviceServiceApi.sendBroadcast(_context, "api.sync.launcher.impl.DefaultSyncLauncher.updateSyncParameters", new Intent().putExtra("sync_params", params));
                }
            }
		}
		
		else if(command.compareToIgnoreCase("service.user.command.logout") == 0)
		{
			cleanService();
		}
	}

	@Override
	public void onMediaStorageStateChanged(boolean a_bMountState) {}

	
	/**
	 * Cleans the service only for a real swap, and only when the saved setting asks for it.
	 */
	@Override
	public void onSimSwap(boolean a_bSimSwap)
	{  
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onSimSwap a_bSimSwap " + a_bSimSwap);

		if (a_bSimSwap && _cleanServiceAfterSimSwap)
		{
			if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "onSimSwap sim swap => clean");
			cleanService();
		}
	}

    @Override
    public void onNetworkMobileConnected() 
    {
        _syncRetryController.onNetworkMobileConnected();
    }

    @Override
    public void onSimStateChanged(String a_SimId) 
    {
        if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "onSimStateChanged a_SimId " + a_SimId);
    }

	/**
	 * When a login or token was already set, syncLogout(false) runs first and leaves stored
	 * credentials in place. The new values then replace the local copies used by launchSync.
	 */
	@Override
	public final void onCredentialsChanged(String sLogin, String sPassword, String sAuthToken) 
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onCredentialsChange a_Login " + sLogin);

		// A previous login or token exists: log out before storing the new credentials
		if((!TextUtils.isEmpty(_login) || !TextUtils.isEmpty(_authToken)))
		{
			syncLogout(false);
		}
		
		_login = sLogin;
		_psw = sPassword;
		_authToken = sAuthToken;
	}

	@Override
	public final void onValidationChanged(boolean a_bValidate) {}

	/**
	 * Any account change cleans the mappings of database 2, which the log describes as making the
	 * next contacts sync slow.
	 */
	@Override
	public final void onAccountsChanged() 
	{
		Log.w(CoreConfig.logTag, TAG + "onSingleAccountChanged: previous single account has been removed, then set next contacts sync as slow sync");
		
		cleanDatabaseMappings(new int[] { 2 });
	}

	/**
	 * The controller is told whether connector 1 exists and whether the native account type is
	 * configured, and this instance receives its account events.
	 */
	private AccountController createAccountController()
	{
		if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "createAccountController _accountResId " + _accountResId + " accountFilePath() " + _sharedPreferencesManager.getAccountFilePath());

		return new AccountController(_context, "accountstoolsprefsfile", _accountResId, _sharedPreferencesManager.getAccountFilePath(),
				_connectorFactory.supportsConnector(1), _syncServiceParam.syncAccountTypeNative, this);
	}

    /**
     * Returns null once onDestroy has dropped the factory.
     */
    protected final int[] getSupportedDatabases()
    {
        return _connectorFactory != null ? _connectorFactory.getConnectorIds() : null;
    }

	/**
	 * Wipes all sync state in a fixed order. It stops the sync, turns auto-sync off while the
	 * account controller still holds its prefs, then clears those prefs. It then resets the
	 * schedule, mappings, launcher data and cookies, clears the server URL, and finally clears all
	 * sync prefs before telling the API.
	 */
	private void cleanService(){
        if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "cleanService ");

        // Stop Sync before clean parameters
        stopSync (true, 8197);

        // disable autosync
        enableAutoSync(false, false);

        if (_accountController != null) {
            _accountController.enableAutoSync(false, true, 2);
            _accountController.clearPrefs();
        }
        
        if(_syncScheduleController != null)
            _syncScheduleController.resetSchedule();
        
        resetDatabaseMappings();
        _remoteSyncManager.resetSyncData();
        
        BHttpConnection.initCookies(_context);
        
        setServerUrl(null, true);
        
        // This runs after setServerUrl(null), so the stored URL is removed too. Settings already
        // held in fields keep their values.
        _sharedPreferencesManager.clear();
        _sharedPreferencesManager.commit();

        Intent intent = new Intent("send_api_event").putExtra("ApiLauncherClass", _apiLauncherClass)
                .putExtra("sync_verb", "service.sync.SyncManager.synccleanservice");
        DeviceServiceApi.sendBroadcast(_context, intent.getAction(), intent);

	}

	/**
	 * accountId is compared with ContactAccount hash codes. If it equals the saved account there
	 * is no change. Otherwise the first device calendar account with that hash code is saved by
	 * name and type, and no match is only logged.
	 */
	private void saveCalendarAccount(int accountId) {
		int originalCalendarId = CalendarTools.loadCalendarAccountForSync(_context).hashCode();
		if (originalCalendarId == accountId)
			return;
		
		List<ContactAccount> calendarAccounts = CalendarTools.listCalendarAccounts(_context);
		if (calendarAccounts != null)
		{
			for (ContactAccount account : calendarAccounts)
			{
				if (account.hashCode() == accountId)
				{
					Log.d(CoreConfig.logTag, TAG + "saveCalendarAccount: saving account id " + accountId + " as "+account);
					CalendarTools.saveCalendarAccountForSync(_sharedPreferencesManager, account.getName(), account.getType());
					return;
				}
			}
			Log.e(CoreConfig.logTag, TAG + "saveCalendarAccount: no account id " + accountId + " found.");
		}
		else
			Log.e(CoreConfig.logTag, TAG + "saveCalendarAccount: no calendar accounts found on device!");
	}
	
	/**
	 * Collects keys first and removes them afterwards, because removing from the map while
	 * iterating its key set would throw ConcurrentModificationException.
	 */
	private void removeStoredCookies()
	{
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "removeStoredCookies");
		
		Map<String, Cookie> cookiesMap = _cookiesManager.getCookies();
		Iterator<String> it = cookiesMap.keySet().iterator();
		ArrayList<String> cookiesToRemove = new ArrayList<String>(); 
		while (it.hasNext()) {
			String elt = it.next();
			Cookie cookie = cookiesMap.get(elt);
			// Only cookies whose comment contains the marker are removed. Others are kept.
			if (!TextUtils.isEmpty(cookie.getComment()) && cookie.getComment().contains(EXTERNAL_SDK_COOKIE))
				cookiesToRemove.add(elt);
		}
		
		for (int i=0;i<cookiesToRemove.size(); i++)
		{
			cookiesMap.remove(cookiesToRemove.get(i));
		}
		
		// The flag is cleared here, but the caller persists it.
		_hasExternalCookies = false;
		
	}

	protected final TSyncParam getOngoingSyncParam() {
		return _ongoingSyncParam;
	}

    /**
     * Reuses the kept ongoing parameter when there is one, and otherwise rebuilds ids and modes
     * from the launcher's last sync infos. The resume flag is set and delaying is disabled, so the
     * client-alert minimum delay never postpones a resume.
     */
    protected final void resumeLastSync() 
    {
        if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "resumeLastSync");
        int[] databaseIds = null;
        int[] syncModes = null;
        
        TSyncParam param;
        
        if (_ongoingSyncParam != null)
            param = _ongoingSyncParam;
        else
        { 
            BLastSyncInfos lastSyncInf = _remoteSyncManager.getSyncInfos().getLastSyncInfos();
        
            // Array sizes follow the stored database count, not the list length, so a shorter list
            // or null entries leave zeros in the remaining slots.
            databaseIds = new int[(int)lastSyncInf.getLastNbDatabases()];
            syncModes = new int[(int)lastSyncInf.getLastNbDatabases()];
            ArrayList<TDataBaseParameters> lastDatabases = lastSyncInf.getLastDatabases();
            
        	// A null list leaves all ids and modes at 0.
        	if (lastDatabases!=null) {
        		Iterator<TDataBaseParameters> it = lastDatabases.iterator();
        		
        		for (int i = 0; i < databaseIds.length && it.hasNext(); i++)
        		{
        			TDataBaseParameters database = it.next();
        			if (database != null)
        			{
        				databaseIds[i] = database.totalCount;
        				syncModes[i] = database.changedCount;
        			}
        		}

        	}
            
        	param = new TSyncParam(_context);
        	param.setDbIds(databaseIds);
        	param.setSyncModes(syncModes);
            param.setRoaming(isRoamingSyncAllowed());
        }

    	param.setResume(true);
        param.setCanBeDelayed(false);   

        _syncQueueController.startSyncAsap(param);
    }


	/**
	 * With a running sync, marks it stopping and asks the launcher to stop. Otherwise it emits an
	 * event with codes 8 and 8244 through onSyncEvent, so API listeners still hear back.
	 */
	protected final void stopSync (boolean bCloseConnection, int iErrorCode)
	{
		if (LOCAL_DEBUG) Log.v(CoreConfig.logTag, TAG + "stopSync errorcode : "+iErrorCode);
		if(_syncStarted)
		{
			_syncStopping = true;
		    _remoteSyncManager.stopSync(bCloseConnection, iErrorCode);
		}
		else
		    onSyncEvent(8, 8244, null, -1, -1, -1, -1, 8244);

	}
	
    /**
     * Blocks the calling thread in 100 ms steps until _syncStarted clears. _waiting is set
     * meanwhile, so a second start is refused instead of also waiting.
     */
    private void waitForSyncStop() 
    {
    	if (_syncStarted)
    	{
    		_waiting = true;
    		if(CoreConfig.DEBUG) Log.v(CoreConfig.logTag, TAG + "startSync - sync already started, wait the end");
    		do{
    			try {
    				Thread.sleep(100);
    			} catch (Exception e) {}
    		}while(_syncStarted);
    		_waiting = false;
        }
    }
    
    /**
     * Runs every check before a launch and keeps _syncStarted set around it, and each refusal
     * clears the flag and reports a code through notifySyncCannotStart. The checks run in this
     * order: native platform request, database list, concurrent sync, credentials, retry interval,
     * client-alert delay, daily quota, then canLaunchSync.
     */
    void startSyncIfPossible(TSyncParam syncParam)
    {
		if (syncParam == null)
			return;
		
		// In native account mode, an internal request first asks the platform to sync the first
		// contacts (2) or calendar (2048) database found. If that request is refused, later
		// refusals are silent.
		if(!syncParam.isExternal() && _accountController.getMode() == AccountController.AccountControllerMode.MODE_NATIVE)
		{
		    if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "startSyncIfPossible - ! not external ");
			
		    int dbIds[] = syncParam.getDbIds();
		    // b stays true when neither 2 nor 2048 is present, so no platform request is made.
		    boolean b = true; 
	    	String accountType = null;
		    for(int id : dbIds)
		    {
		        switch (id)
                {
                    case 2048:
                    	accountType = CalendarTools.Calendars.calendarAuthority;
                    	break;
                    case 2:
                    	accountType = "com.android.contacts";
                    	break;
                }
        		// The loop stops at the first database mapped to an authority, and accountType
        		// carries over, so no later id is checked once it is set.
        		if (!TextUtils.isEmpty(accountType)) {
            		b = _accountController.requestSync(accountType, true);
        			break;
        		}
  		    }
		    
		    if(!b) 
		    {
		        if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "startSyncIfPossible - requestSync not launched ");
		        syncParam.setSilentErrorMode(true);
		    }
		}

		// Repeating these steps on a parameter already completed in onNewCommand changes nothing,
		// since each only fills data that is absent.
		completeSyncDatabases(syncParam);
		setSyncModes(syncParam);
		setSyncNotifsUI(syncParam);
		setTransferModePerConnector(syncParam);
		
		int[] dbIds = syncParam.getDbIds();
		int[] syncModes = syncParam.getSyncModes();
		
		if (LOCAL_DEBUG) Log.i(CoreConfig.logTag, TAG + "startSyncIfPossible - " + Arrays.toString(dbIds) + " - " + Arrays.toString(syncModes));
		
		if (dbIds == null || dbIds.length == 0)
		{
			Log.e(CoreConfig.logTag, TAG + "startSync - invalid databases list.");
			// 8194 reports an empty database list, the same code launchSync returns for it.
			notifySyncCannotStart(syncParam, 8194);
			return;
		}
		
		// A running sync blocks a new one unless it is already stopping. In that case the stop
		// flag is cleared and the caller waits below. If another stop arrives during the wait, the
		// request is refused with 8197.
		if (_syncStopping || !_syncStarted)
		{
			_syncStopping = false;
		}
		else
		{
			Log.i(CoreConfig.logTag, TAG + "startSync - sync already started");
			notifySyncCannotStart(syncParam, 8219);
			return;
		}
		// _syncParam is set before the remaining checks, so refusals and events use this request's
		// silent mode.
		_syncParam = syncParam;
		// Only one caller may wait for the running sync to stop. Others are refused with 8219.
		if (_waiting)
		{
			Log.i(CoreConfig.logTag, TAG + "startSync - sync already waiting");
			notifySyncCannotStart(syncParam, 8219);
			return;
		}
		waitForSyncStop();
		if (_syncStopping)
		{
			Log.i(CoreConfig.logTag, TAG + "startSync - sync stopped");
			notifySyncCannotStart(syncParam, 8197);
			return;
		}

		// From here on, every early return must clear _syncStarted again.
		_syncStarted = true;
		
		_syncSuspendedBattery = false;

		checkAccount ();

		// Without a credentials object no sync runs, reported as 8205.
		if (_credentialsShareObject == null) 
		{
			Log.i(CoreConfig.logTag, TAG + "startSync - no account we do nothing");
			_syncStarted = false;
			notifySyncCannotStart(syncParam, 8205);
			return;
		}
		
		// Retry syncs are rate limited. With a minimum interval of 60000 ms and the last retry
		// 30000 ms ago, the request is refused with 8219. A retry that passes records its start
		// time.
		if (syncParam.isRetrySync())
		{
			if ((_lastRetrySyncTime > 0) &&
					(System.currentTimeMillis() - _lastRetrySyncTime < _syncServiceParam.syncRetryMinInterval))
			{
				_syncStarted = false;
				notifySyncCannotStart(syncParam, 8219);                    
				return;
			}
			_lastRetrySyncTime = System.currentTimeMillis();
		}
		
		
		boolean bRet = true;
		
		// Client-alert syncs on contacts or calendar are spaced by syncMinDelayInterval. With
		// 300000 ms and the last such sync 120000 ms ago, the request goes back to the queue with
		// a 180000 ms delay. Only syncs that pass update _lastSyncTime.
		if(syncParam.getSyncType() == 2 
		        && syncParam.isCanBeDelayed() && _syncServiceParam.syncMinDelayInterval > 0)
		{
			String accountType = null;
		    for(int id : dbIds)
	        {
		        switch (id)
		        {
	        		case 2048:
                    	accountType = CalendarTools.Calendars.calendarAuthority;
                    	break;
	                case 2:
                    	accountType = "com.android.contacts";
                    	break;
                }
        		if (!TextUtils.isEmpty(accountType)) {
            		break;
        		}

	        }

		    if(!TextUtils.isEmpty(accountType))
		    {
			    long currrentTime = System.currentTimeMillis();
			    if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "startSyncIfPossible currentTime " + currrentTime +  " _lastSyncTime " + _lastSyncTime + " diff " + (currrentTime - _lastSyncTime) 
			        + " compare to delay " + _syncServiceParam.syncMinDelayInterval);
			    if(currrentTime - _lastSyncTime < _syncServiceParam.syncMinDelayInterval)
			    {
			        bRet = false;
			        _syncStarted = false;
			        if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "startSyncIfPossible - after the delay " + (_syncServiceParam.syncMinDelayInterval - (currrentTime - _lastSyncTime)));
			        
			        _syncQueueController.startSyncDelayed(syncParam, _syncServiceParam.syncMinDelayInterval - (currrentTime - _lastSyncTime));
			    }
			    else
			    {
			        _lastSyncTime = currrentTime;
			    }
		    }
		    
		}
		
		if(bRet)
		{		
			// Requests with sync type 0 skip the daily quota. The counter is kept under a key made
			// from today's date, and the previous date's key is removed when the date changes.
			// With maxNbDailySync 5, the count read before incrementing must not exceed 5, so a
			// launch is refused once 6 are counted for that day.
			if(_syncServiceParam.maxNbDailySync > 0 && syncParam.getSyncType() != 0)
			{
				if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "startSync - check for daily sync over quota: " + _syncServiceParam.maxNbDailySync);
				
				SyncSharedPreferencesController prefsController = _sharedPreferencesManager;
				
				//the current date
				Calendar calendar = Calendar.getInstance();
		        calendar.setTimeInMillis(System.currentTimeMillis());
		        String sCurrentCalendar = DateTools.formatDateTPrefix(calendar.getTime());


		        // The last launch date defaults to today, so the first quota check removes
		        // nothing.
		        String sLastCalendarLaunch = prefsController.getString("LastSyncLaunchedDate", sCurrentCalendar);

		        // clean the date
		        if(!TextUtils.isEmpty(sLastCalendarLaunch) && !sLastCalendarLaunch.equalsIgnoreCase(sCurrentCalendar))
		        {
		        	prefsController.remove(sLastCalendarLaunch);
		        	prefsController.commit();
		        }
				int iNbSync = prefsController.getInt(sCurrentCalendar, 0);
	    		if (iNbSync > _syncServiceParam.maxNbDailySync)
	    		{
	    			Log.e(CoreConfig.logTag, TAG + "startSync - sync over quota is reached, can not start sync");
	    			_syncStarted = false;
	                notifySyncCannotStart(syncParam, 8238);                     
	                return;
	    		}

	    		// increment the number of sync
	            calendar = Calendar.getInstance();
	            calendar.setTimeInMillis(System.currentTimeMillis());
	            sCurrentCalendar = DateTools.formatDateTPrefix(calendar.getTime());
	        	prefsController.putString("LastSyncLaunchedDate", sCurrentCalendar);
				prefsController.putInt(sCurrentCalendar, ++iNbSync);
				prefsController.commit();
			}
    		
    		// isSwitchingApn reports true only for the duration of this call.
    		if (_apnParserConfig != null)
    		{
    			_switchingApn = true;
    			_apnParserConfig.setValidApn(_context, _phoneStateShareObject);
    			_switchingApn = false;
			}
			
    		boolean bRoaming = syncParam.isRoaming();
    		int iSyncType =_syncParam.getSyncType();
    		
    		// Roaming permission comes from the parameter, fixed when the request was built.
    		int iRet = canLaunchSync(bRoaming);

    		if (iRet == 0)
    		{
    			// Insert firstdb and firstmode in CurrentSyncInf datatable
    			if(dbIds != null && dbIds.length > 0 && syncModes != null  && syncModes.length > 0)
    			{
	                // Records the first database and mode as the current sync. launchSync's
	                // finally block deletes the row.
	                ContentValues cv = new ContentValues(2);
	                cv.put("dbId", Integer.valueOf(dbIds[0]));
	                cv.put("syncMode", Integer.valueOf(syncModes[0]));
	                _context.getContentResolver().insert(Sync.CurrentSyncInf.contentUri, cv);
	                if(LOCAL_DEBUG) Log.v(CoreConfig.logTag, TAG + "insertCurrentSyncInf - dbId = " + dbIds[0] + " syncMode = " + syncModes[0]);

    			}
    			
    			// The start broadcast carries the request's cookie and item luid.
    			Intent syncStartedIntent = new Intent("send_api_event")
                .putExtra("ApiLauncherClass", _apiLauncherClass)
                .putExtra("sync_verb", "service.sync.SyncManager.syncstarted")
                .putExtra("cookie", syncParam.getCookie())
                .putExtra("itemluid", syncParam.getItemLuid());
    			// Goes through sendSyncBroadcast, so a silent request sends nothing.
    			sendSyncBroadcast(syncStartedIntent);
            
    			// The retry controller's wake lock is released here, and launchSync holds its own
    			// from now on.
    			if(_syncRetryController != null)
    				_syncRetryController.releaseWakeLock();
    			
    			// Marks the request as internal from here on.
    			syncParam.setExternal(false);    
    			// Rebuilds the transport parameters, so the current credentials and
    			// external-cookie flag apply to this launch.
    			setHttpParameters();

    			// launchSync returns the sync's code after its finally block has cleared
    			// _syncStarted, and the queue then gets that code.
    			int iSyncRet = launchSync(_syncParam);
                if(_syncQueueController != null)
                    _syncQueueController.onSyncEnd(syncParam, iSyncRet);
			}
    		else 
    		{   
                if(CoreConfig.DEBUG)Log.i(CoreConfig.logTag, TAG + "startSync - cannot launch the sync");
                notifySyncCannotStart(syncParam, iRet);
                _syncStarted = false;
                setSyncType(_remoteSyncManager, syncModes, dbIds, _syncParam.getSyncMainType());
                SyncProvider.saveHistory(_context, 0, System.currentTimeMillis(), 0, _remoteSyncManager.getSyncInfos().getLastSyncInfos().getLastSyncType(), 
                		(_syncParam.getSyncType() != 0), iRet, 0, null, true, -1, null, _journalSize);
    		}
	    	
	    	
            // Requests with a sync type other than 0 end with onActionEnd outside native account
            // mode, whether or not they ran.
            if(syncParam != null && syncParam.getSyncType() != 0 && _accountController != null)
            {
                if (_accountController.getMode() != AccountController.AccountControllerMode.MODE_NATIVE) 
                    onActionEnd();
            } 
        }
    }


	/**
	 * Stores the parameter first so sendSyncBroadcast checks its silent mode. silentErrorMode
	 * suppresses the broadcast, but the retry controller is told about every refusal.
	 */
	protected final void notifySyncCannotStart(TSyncParam syncParam, int retcode)
	{
		_syncParam = syncParam;
		if (!syncParam.isSilentErrorMode())
        {           
          sendSyncBroadcast(new Intent("send_api_event")
             .putExtra("ApiLauncherClass", _apiLauncherClass)
             .putExtra("sync_verb", "service.sync.SyncManager.synccannotstart")
             .putExtra("syncretcode", retcode)
             .putExtra("syncdbs", syncParam.getDbIds())
             .putExtra("syncmodes", syncParam.getSyncModes())
             .putExtra("cookie", syncParam.getCookie())
             .putExtra("synctype", syncParam.getSyncType())
           );
        }        
        
        if(_syncRetryController != null)
        	_syncRetryController.onSyncCannotStart(retcode, syncParam.getDbIds(), syncParam.getSyncModes());
	}
	
	

	/**
	 * Broadcasts only when a current parameter exists and is not silent.
	 */
	private void sendSyncBroadcast(Intent intent) 
	{
	    if( _syncParam != null && !_syncParam.isSilentMode() )
	    {
	        if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "sendSyncBroadcast - SilentMode = " + _syncParam.isSilentMode());
	        DeviceServiceApi.sendBroadcast(_context, intent.getAction(), intent);
	    }
	    else
	        Log.i(CoreConfig.logTag, TAG + "sendSyncBroadcast - SilentMode not valid");
	}

	   /**
	    * Detaches the content listeners of the given databases for the length of a sync, so
	    * changes made meanwhile do not reach onContentChanged. Database 2 maps to CONTACT (plus
	    * SYNC_ACCOUNT in raw-contacts mode) and 2048 to EVENT.
	    */
	   private void unregisterAllContentListeners(int[] dbIds)
	    {
    	  if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "unregisterAllContentListeners, for DBs " + Arrays.toString(dbIds));
    	  for (int curId : dbIds)
      	  {
      		  switch (curId)
      		  {
      		    case 2: 
      		    	if (_contentChangedShareObject != null) {
      		    		if(_accountController.getMode() == AccountController.AccountControllerMode.MODE_RAWCONTACTS)
      		    			_contentChangedShareObject.unregisterContentListener(DataObserversManager.NotificationContentChanged.SYNC_ACCOUNT, this);
	            	  	_contentChangedShareObject.unregisterContentListener(DataObserversManager.NotificationContentChanged.CONTACT, this);
	              	}
      		    	break;

      		    case 2048:
                  	if (_contentChangedShareObject != null) {
            	  		_contentChangedShareObject.unregisterContentListener(DataObserversManager.NotificationContentChanged.EVENT, this);
            	  	}
                  	break;
      		  }
      	  }
	    }
	    
		/**
		 * Attaches listeners again only for given databases that are also in the saved auto-sync
		 * list. With no saved list, none are attached.
		 */
		private void registerAllContentListeners(int[] dbIds)
	    {
    	  if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "registerAllContentListeners, for DBs " + Arrays.toString(dbIds));
      	  // Check whether sync on any change is enable or not for these database ids
      	  boolean bEnabled= false;
      	  int[] autoSyncDbIds = _sharedPreferencesManager.getAutoSyncDbs(getSupportedDatabases());
      	  if (autoSyncDbIds == null)
      	  {
      		  if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "registerAllContentListeners: no dbids for auto-sync.");
      	  }
      	  else 
      	  {
      		  for (int curId : dbIds)
          	  {
      			  bEnabled = false;
      			  for (int autoSyncId : autoSyncDbIds) {
      				if (autoSyncId == curId) {
      					bEnabled = true;
      					break;
      				}
      			  }
      			  
      			  if (bEnabled)
	      	      switch (curId)
	      		  {
	      		    case 2: 
	      		    	if (_contentChangedShareObject != null) {
	      		    		if(_accountController.getMode() == AccountController.AccountControllerMode.MODE_RAWCONTACTS)
	      		    			_contentChangedShareObject.registerContentListener(DataObserversManager.NotificationContentChanged.SYNC_ACCOUNT, this);
	      		    		_contentChangedShareObject.registerContentListener(DataObserversManager.NotificationContentChanged.CONTACT, this);
		              	}
	      		    	break;
	
	      		    case 2048:
	                  	if (_contentChangedShareObject != null) {
	                  		_contentChangedShareObject.registerContentListener(DataObserversManager.NotificationContentChanged.EVENT, this);
	            	  	}
	                  	break;
	      		  }
          	  }
      	  }
	    }
	    
	     
	   /**
	    * Runs one sync on the caller's thread and returns its code. The code is -1 when building
	    * or launching throws, 8194 with no databases or modes, and otherwise the launcher's code,
	    * with 0 replaced by the last sync error. The finally block always releases both locks,
	    * deletes the current-sync row and clears _syncStarted.
	    */
	   @SuppressLint("Wakelock")     
	   private int launchSync(TSyncParam syncParam) 
       {   

		   if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "launchSync() - [HISTORY]");
           
           try 
           {
               int iRet;
               try
               {
                   // The same map is reused and cleared, so headers from a previous launch never
                   // carry over.
                   if(_httpHeaders == null) 
                       _httpHeaders = new HashMap<String, String>();
                   else
                   {
                	   _httpHeaders.clear();
                   }
                   
                   String sSyncMode = SYNC_MODE_MANUAL;
                   switch(syncParam.getSyncType())
                   {
                        case 1: sSyncMode = SYNC_MODE_SCHEDULED;break;
                        case 2: sSyncMode = SYNC_MODE_CLIENT_ALERT;break;
                        case 3: sSyncMode = SYNC_MODE_SERVER_ALERT;break;
                        default: break;
                   }
                   _httpHeaders.put("x-vox-syncmode", sSyncMode);
                                  
                   // Names are joined with commas in request order, e.g. ids [2, 2048] give the
                   // name of 2, a comma, then the name of 2048.
                   _httpHeaders.put("x-vox-db-names", buildDbNamesHeader(syncParam.getDbIds()));
                   
                   // The first-sync header is added only when at least one database has never
                   // synced.
                   String firsSyncDb = buildFirstSyncHeader(syncParam.getDbIds());
                   if (firsSyncDb != null)
                	   _httpHeaders.put("x-vox-first-sync", firsSyncDb);
                   
                   // A token header is added only when a token exists. A configured
                   // authenticationHeaderKey replaces the default header name.
                   if (!TextUtils.isEmpty(_authToken)) 
                   {
                       String key = "x-nwb-token";
                       if(!TextUtils.isEmpty(_syncServiceParam.authenticationHeaderKey))
                           key = _syncServiceParam.authenticationHeaderKey;
                       
                       if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "setHttpHeader key:" + key);
                       _httpHeaders.put(key, _authToken);
                   }

                   // Extra headers are added last, so they replace a default header with the same
                   // name.
                   addSpecificHttpHeaders();
                   
    			   if (CoreConfig.DEBUG) Log.v(CoreConfig.logTag, TAG + "launchSync Acquire WakeLock " + _wakeLock.toString());
                   _wakeLock.acquire();

                   if (LOCAL_DEBUG) Log.v(CoreConfig.logTag, TAG + "launchSync Acquire WifiLock " + _wifiLock.toString());
                   _wifiLock.acquire();

                   // While auto-sync is on, content listeners stay detached for the whole sync.
                   if(_sharedPreferencesManager.getInt("SyncAtAnyChange", 1) != 1)
                   {
                       unregisterAllContentListeners(syncParam.getDbIds());
                   }
                	
        			if (LOCAL_DEBUG) Log.v(CoreConfig.logTag, TAG + "startSync - multi databases");

        			// Stored before the launch so resumeLastSync can reuse it.
        			_ongoingSyncParam = syncParam;
        			
                    int[] dbIds = syncParam.getDbIds();
                    int[] syncModes = syncParam.getSyncModes();

        			if(dbIds == null || dbIds.length == 0 || syncModes == null  || syncModes.length == 0)
        		    {
        		       iRet = 8194;
        		    }
        			else
        			{
            			// setSyncType sees the modes before buildConnectors may change the mode of
            			// database 2 to 203.
            			setSyncType(_remoteSyncManager, syncModes, dbIds, syncParam.getSyncMainType());

                		Object[] connectors = buildConnectors(syncParam);
                		
                		boolean forceSlowSync = false;

                        // Once per component lifetime, a changed app version code forces a slow
                        // sync and stores the new code. Later launches skip the check because the
                        // flag is cleared.
                        if (_syncServiceParam.forceSlowSyncRequired) 
                        {
                            String sStoredVersion = _sharedPreferencesManager.getString("VersionCode", "");
                             
                            String sVersion = VersionTools.getVersionCodeString(_context);

                            if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "checkForForceSlowSync - storedVersionCode " + sStoredVersion
                                + " currentVersionCode " + sVersion);

                            // if the two versions are same, do not need to force again for slow sync.
                            if(!sVersion.equalsIgnoreCase(sStoredVersion))
                            {
                                // Set command to force slow sync        				
                                Log.i(CoreConfig.logTag, TAG + "startSync - the software client has been changed => force slow sync ");
                                                        
                                _sharedPreferencesManager.putString("VersionCode", sVersion);
                                _sharedPreferencesManager.commit();
                                forceSlowSync = true;
                            }
                            
                            _syncServiceParam.forceSlowSyncRequired = false;
                        }     
                        
                        // A pending forced slow sync is consumed here and false is written back,
                        // so it applies to one launch only.
                        if(forceSlowSync || _forceNextSyncToSlowSync)
                        {
                        	forceSlowSync = true;
                        	setForceSlowSync(false);
                        }
                        
                        if (forceSlowSync)
                        {
                        	Log.i(CoreConfig.logTag, TAG + "startSync - force slow sync");
                        }

            			// The network type sent to the launcher follows a forced mobile connection
            			// while one is active.
            			String netWorkType = _phoneStateShareObject.getNetWorkType();
            			if (_network3GTools.isForceMobileConnection())
            				netWorkType = _network3GTools.getNetWorkType();
            			    			
            			// The launcher gets !isResume, so a resume request passes false in that
            			// position.
            			iRet = _remoteSyncManager.startSync(syncParam.getDbIds(), syncParam.getSyncModes(), connectors, null, forceSlowSync, syncParam.isStopIfNoChange(),
            			        _syncServiceParam.light, !syncParam.isResume(), false, netWorkType, _syncServiceParam.wifiAuthByToken,  _syncServiceParam.lastOperationsListSize, _syncServiceParam.authMsisdn, _context.getPackageName(), _serverUrl, _login, _psw,
        						_journalSize);
            			
            			// A mobile connection forced for transfer mode 1 is restored to the
            			// default after the sync, unless the sync restarts at its end.
            			if (_network3GTools != null && _network3GTools.isForceMobileConnection()){
            				if(syncParam.getTransferMode() == 1){
                				if(!syncParam.isRestartSyncAtEnd()){
                					if(!_network3GTools.restoreDefaultConnection())
                						Log.e(CoreConfig.logTag, TAG + "startSync restoreDefaultConnection failed" );
                				}
                			}
            			}
            			if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "startSync - return " + iRet);
            			// 8210 and 8209 are only logged here. Their effects are handled below.
            			if (iRet == 8210)
            			    Log.e(CoreConfig.logTag, TAG + "startSync failed - UNKNOWN_DEVICE");
            			else if(iRet == 8209)
            			    Log.e(CoreConfig.logTag, TAG + "startSync failed - BAD_AUTHENTICATION");
        			}
               }
               catch (Exception e) 
               {
            	   Log.e(CoreConfig.logTag, TAG + "launchSync failed exception", e);
            	   return -1;
               }

               try 
               {
					// For 8196, 8233, 8243 or a stop during the sync, the ongoing parameter is
					// kept for resumeLastSync. Any other result clears it.
					boolean bReManager = (iRet == 8196)
							|| (iRet == 8233)
							|| (iRet == 8243) || _syncStopping;

					if (!bReManager)
						_ongoingSyncParam = null;

					// if error is unauthorized, then stop auto-sync
					if (iRet == 8209 && !_syncServiceParam.authMsisdn) {
						// For 8209 without MSISDN authentication, both pref modes become MANUAL,
						// with a commit only if something changed. Auto-sync is then disabled with
						// syncable true.
						boolean bNeedCommit = false;
						if (_sharedPreferencesManager.getInt("SyncAtAnyChange", 1) != PREFS_BACKUP_MODE_MANUAL) {
							_sharedPreferencesManager.putInt("SyncAtAnyChange", PREFS_BACKUP_MODE_MANUAL);
							bNeedCommit = true;
						}

						if (_sharedPreferencesManager.getInt("SyncSchedule", 1) != PREFS_BACKUP_MODE_MANUAL) {
							_sharedPreferencesManager.putInt("SyncSchedule", PREFS_BACKUP_MODE_MANUAL);
							bNeedCommit = true;
						}

						// Commits only when a mode actually changed.
						if (bNeedCommit)
							_sharedPreferencesManager.commit();

						enableAutoSync(false, true);
					} else if (iRet == 8223) {
						// For 8223, auto-sync for database 2 is turned off at the account
						// controller and both pref modes are forced to MANUAL.
						if (_accountController != null)
							_accountController.enableAutoSync(false, false, 2);

						_sharedPreferencesManager.putInt("SyncAtAnyChange", PREFS_BACKUP_MODE_MANUAL);
						_sharedPreferencesManager.putInt("SyncSchedule", PREFS_BACKUP_MODE_MANUAL);
						_sharedPreferencesManager.commit();
					}

					// Listeners detached before the launch are attached again only if auto-sync is
					// still on after the handling above.
					if (_sharedPreferencesManager.getInt("SyncAtAnyChange", 1) != 1) {
						registerAllContentListeners(syncParam.getDbIds());
					}

					// The schedule controller is reset after every launch, whatever the result.
					_syncScheduleController.scheduleReset();

					// A launcher result of 0 is replaced by the last sync error it recorded, so
					// the checks below see that outcome.
					if (iRet == 0)
						iRet = _remoteSyncManager.getSyncInfos().getLastSyncInfos().getLastSyncError();
					
					// After a sync ending with 0 or 8225 that used delete on export, the option is
					// turned off in memory and in prefs, so it runs only once.
					if ((iRet == 0 || iRet == 8225) && syncParam.isDeleteOnExport()) {
						_syncServiceParam.deleteOnExport = false;
						_sharedPreferencesManager.putBoolean("prefdeleteOnExport", false);
						_sharedPreferencesManager.commit();
					}
					
					// Codes 8206 and 8221 disable auto-sync with syncable false, while 8210, 8215
					// and 8208 disable it with syncable true.
					if (iRet == 8206) {
						enableAutoSync(false, false);

					} else if (iRet == 8221) {
						enableAutoSync(false, false);

					} else if (iRet == 8210) {
						if (LOCAL_DEBUG) Log.v(CoreConfig.logTag, TAG + "launchSync - UNKNOWN_DEVICE disable auto sync");
						enableAutoSync(false, true);
					} else if (iRet == 8215) {
						enableAutoSync(false, true);
					} else if (iRet == 8220) {
						// Nothing to do
					} else if (iRet == 8208) {
						enableAutoSync(false, true);
					} else if (iRet == 8212 || iRet == 8224
							|| iRet == 8237
							|| iRet == 8236
							|| iRet == 0
							|| iRet == 8214) {
						// Nothing to do
					} else {
						// Codes not listed above are logged by name and have no other effect here.
						Log.e(CoreConfig.logTag, TAG + "launchSync - retcode is " + CLIENTENUM.RetCode.getRetCodeName(iRet));
					}

					if (LOCAL_DEBUG) {
						String sResult = "failure";
						switch (iRet) {
							case 0:
								sResult = "success";
								break;
							case 8214:
								sResult = "success (no change)";
								break;
							case 8225:
								sResult = "failure (partial sync)";
								break;
							case 8197:
								sResult = "failure (sync stopped)";
								break;
						}
						Log.i(CoreConfig.logTag, TAG + "SYNC - sync finished with " + sResult + " - retCode : " + iRet);
					}

					// 8230 on Wi-Fi, or with siteMinderAuthEnabled, broadcasts a Wi-Fi login
					// request and returns before the retry controller hears about the result.
					if (iRet == 8230 && (_phoneStateShareObject.getWifi() || _syncServiceParam.siteMinderAuthEnabled)) {
						// we have an authentication or credential issue over wifi => request wifi login
						DeviceServiceApi.sendBroadcast(
							_context,
							"service.sync.SyncManager.wifiauthrequested",
							new Intent().putExtra("source", 0).putExtra("cookie", syncParam.getCookie()));
						return iRet;
					}

					if (CoreConfig.DEBUG  && iRet != 8214) {
						// Debug dump of the last results. Per the log labels, positionMatrix rows
						// 0 and 1 hold server counts and rows 2 and 3 client counts, with columns
						// 0, 2 and 1 for added, updated and deleted.
						BLastSyncInfos lastSyncInf = _remoteSyncManager.getSyncInfos().getLastSyncInfos();
						 
						int[] dbIdsToSync = new int[(int)lastSyncInf.getLastNbDatabases()];
						
						for(int i = 0 ; i < dbIdsToSync.length ; i++){
							if (lastSyncInf.getLastDatabases().get(i) != null){
								dbIdsToSync[i] = lastSyncInf.getLastDatabases().get(i).totalCount;
								String str = " DBid : " + lastSyncInf.getLastDatabases().get(i).totalCount +" last error : " + lastSyncInf.getLastDatabases().get(i).currentIndex;
								Log.d(CoreConfig.logTag, TAG + "SYNC - sync infos" + str);
								
								
								if (lastSyncInf.getLastDatabases().get(i).positionMatrix != null)
								{
									str = " DBid : " + lastSyncInf.getLastDatabases().get(i).totalCount + " server[Added:" + lastSyncInf.getLastDatabases().get(i).positionMatrix[0][0] + "/" + lastSyncInf.getLastDatabases().get(i).positionMatrix[1][0] + " Updated:" + lastSyncInf.getLastDatabases().get(i).positionMatrix[0][2] + "/" + lastSyncInf.getLastDatabases().get(i).positionMatrix[1][2] + " Deleted:" + lastSyncInf.getLastDatabases().get(i).positionMatrix[0][1] + "/"  + lastSyncInf.getLastDatabases().get(i).positionMatrix[1][1]; 
									Log.d(CoreConfig.logTag, TAG + "SYNC - sync infos" + str);
									
									str = " DBid : " + lastSyncInf.getLastDatabases().get(i).totalCount + " client[Added:" + lastSyncInf.getLastDatabases().get(i).positionMatrix[2][0] + "/" + lastSyncInf.getLastDatabases().get(i).positionMatrix[3][0] + " Updated:" + lastSyncInf.getLastDatabases().get(i).positionMatrix[2][2] + "/" + lastSyncInf.getLastDatabases().get(i).positionMatrix[3][2] + " Deleted:" + lastSyncInf.getLastDatabases().get(i).positionMatrix[2][1] + "/"  + lastSyncInf.getLastDatabases().get(i).positionMatrix[3][1];
									Log.d(CoreConfig.logTag, TAG + "SYNC - sync infos" + str);
								}
							}
						}
					}

					// Every other result, failures included, reaches the retry controller.
					if(_syncRetryController != null)
						_syncRetryController.onSyncEnd(iRet, syncParam.getDbIds(), syncParam.getSyncModes(), true);

					return iRet;
               }
               catch (Exception e) 
               {
            	   Log.e(CoreConfig.logTag, TAG + "launchSync failed exception",  e);
            	   // An exception after the launch returns the code already obtained.
            	   return iRet;
               }
           }
           finally 
           {
            	// Each release is wrapped, so a failure is only logged and the remaining cleanup
            	// still runs.
            	if (_wakeLock != null) 
                {
    				if (CoreConfig.DEBUG) Log.v(CoreConfig.logTag, TAG + "launchSync Release WakeLock " + _wakeLock.toString());
	                try {
	                    _wakeLock.release();
	                } catch (Exception e) {
	                    Log.e(CoreConfig.logTag, TAG + "launchSync Exception during release of wakeLock: ", e);
	                }
            	}
            	if (_wifiLock != null) 
                {
            		if (LOCAL_DEBUG) Log.v(CoreConfig.logTag, TAG + "launchSync Release WifiLock " + _wifiLock.toString());
                    try {
                        _wifiLock.release();
                    } catch (Exception e) {
                        Log.e(CoreConfig.logTag, TAG + "launchSync Exception during release of wifilock: ", e);
                    }
            	}
            	if (_context != null)
                {
	                try {
	                    // Deletes the row that startSyncIfPossible inserted.
	                    _context.getContentResolver().delete(Sync.CurrentSyncInf.contentUri, null, null);
	                } catch (Exception e) {
	                    Log.e(CoreConfig.logTag, TAG + "launchSync Exception during delete of CurrentSyncInf: ", e);
	                }
                    if (LOCAL_DEBUG) Log.v(CoreConfig.logTag, TAG + "launchSync delete CurrentSyncInf");
            	}
            	// Cleared last, so waitForSyncStop in another thread proceeds only after all
            	// cleanup is done.
            	_syncStarted = false;
           }
       }

    /**
     * Runs one database directly through SyncLauncher.runSync, without the queue, locks, headers
     * or any check from startSyncIfPossible.
     */
    protected final int launchDatabaseSync(int currId)
    {
    	boolean bFirstSync = _remoteSyncManager.getSyncInfos().isDatabaseFirstSync(currId);
    	TConnectorParameters params = _connectorFactory.createConnectorParameters(currId, _context, null, bFirstSync, _connectorFactory.getConnectorOptions(currId));

    	return SyncLauncher.runSync(_context, _connectorFactory, params,  currId);
    }

	/**
	 * Persists the flag. Setting it to true also resets all database mappings at once.
	 */
	private void setForceSlowSync(boolean bForce) 
    {
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "myForceSlowSync, force = " + bForce);
                    	
        _forceNextSyncToSlowSync = bForce;
        _sharedPreferencesManager.putBoolean("prefforceslowsync", _forceNextSyncToSlowSync);
        _sharedPreferencesManager.commit();
		if(_forceNextSyncToSlowSync)
			resetDatabaseMappings(); 
    }
    
    /**
     * Cleans the mappings of requested databases that are supported, in supported order. Supported
     * [1, 2, 2048] and requested [2048, 7, 2] clean [2, 2048] and drop 7. No overlap cleans
     * nothing, and a null or empty request forces a slow sync on all databases.
     */
    private void forceSlowSync(int[] dbIds)
    {
		if(dbIds != null && dbIds.length > 0)
		{
			if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "myForceSlowSync - COMMAND_FORCE_SLOW_SYNC - receive databases = " + Arrays.toString(dbIds));

			ArrayList<Integer> tmpDbList = new ArrayList<Integer>();
			String sBuffer = "";

			int[] supportedDatabases = getSupportedDatabases();
	        if(supportedDatabases != null && supportedDatabases.length > 0)
	        {
	        	for(int i=0; i<supportedDatabases.length; i++)
	        	{
					for (int iConnectorId : dbIds)
					{
						if (supportedDatabases[i] == iConnectorId)
							tmpDbList.add(supportedDatabases[i]);
					}
	        	}
	        	
	        	if (LOCAL_DEBUG){
					for (int i = 0; i < tmpDbList.size(); i++){
						sBuffer += "myForceSlowSync - add database = " + tmpDbList.get(i);
					}
					Log.d(CoreConfig.logTag, TAG + sBuffer);
				}
	        	
				if (tmpDbList.size() > 0)
				{
			    	// The kept ids are copied into a plain int array for cleanDatabaseMappings.
			    	int[] CleanDbIds = new int[tmpDbList.size()];
					for (int i = 0; i < tmpDbList.size(); i++)
					{
						CleanDbIds[i] = tmpDbList.get(i);
					}
					if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "myForceSlowSync - Clean mapping for database = " + Arrays.toString(CleanDbIds));

					cleanDatabaseMappings(CleanDbIds);
		    	}
				
	        }
		}
		else
		{
			if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "myForceSlowSync - COMMAND_FORCE_SLOW_SYNC - clean mapping for all databases.");
			setForceSlowSync(true);
		}
    }

    /**
     * Only native mode checks the sync adapter account. A failed check disables auto-sync with
     * syncable false.
     */
    private void checkAccount () 
	{
    	if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "checkAccount");
    	if (_accountController != null && _accountController.getMode() == AccountController.AccountControllerMode.MODE_NATIVE)
    		if (_accountController.checkSyncAdapterAccount() == false)
                    enableAutoSync(false, false);
    }

	/**
	 * Returns 0 when a sync may run, else the first failing reason: 8205 for an empty or invalid
	 * server URL, then 8221 after a SIM swap, 8227 on low battery and 8218 without a connection.
	 * On Wi-Fi it returns 8217 unless transfers are Wi-Fi only. Off Wi-Fi it returns 8216 when
	 * roaming is not allowed.
	 */
	private int canLaunchSync(boolean bRoamingSyncAllowed) 
	{
		// The default 8205 is what remains when the server URL is empty or invalid.
		int iRet = 8205;
		
		if (LOCAL_DEBUG) Log.v(CoreConfig.logTag, TAG + "canLaunchSync");

		if ( !TextUtils.isEmpty(_serverUrl) )
		{
            if ( !Utils.isValidUrl(_serverUrl))
            {
                if(LOCAL_DEBUG) Log.w(CoreConfig.logTag, TAG + "canLaunchSync - _serverUrl " + _serverUrl);
            }
            else if (_syncServiceParam.simSwap && _phoneStateShareObject.getSimSwapped()) 
			{
				if (LOCAL_DEBUG) Log.w(CoreConfig.logTag, TAG + "canLaunchSync - SIM has been swapped");
				iRet = 8221;
			}
			else if(_stopSyncLowBattery && _batteryShareObject != null && _batteryShareObject.isBatteryLevelBad()) 
			{
				if(CoreConfig.DEBUG) Log.w(CoreConfig.logTag, TAG + "canLaunchSync - Battery level is too low");
				iRet = 8227;
			}
			else if ( !_phoneStateShareObject.isConnected() ) 
			{
				if(CoreConfig.DEBUG) Log.w(CoreConfig.logTag, TAG + "canLaunchSync - No Connectivity");
				iRet = 8218;
			}
			else 
			{
				// On Wi-Fi the result depends on the transfer modes, not on roaming.
				if (_phoneStateShareObject.getWifi()) {
					if (!isWifiOnlyTransfer()) {
						if(CoreConfig.DEBUG) Log.w(CoreConfig.logTag, TAG + "canLaunchSync - Wifi is activated");
						return 8217;
					} else {
						// For a request with transfer mode 1 on Wi-Fi, a mobile connection to the
						// server is forced. A stop during that returns 8197, and a failed attempt
						// returns 8218.
						if (_syncParam != null && _syncParam.getTransferMode() == 1) {
							if (!_network3GTools.isForceMobileConnection())
								_network3GTools.forceMobileConnectionForAddress(_serverUrl);
							if (_syncStopping) {
								if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "canLaunchSync - has been canceled ");
								return 8197;

							}
							if (!_network3GTools.isForceMobileConnection()) {
								if (CoreConfig.DEBUG) Log.w(CoreConfig.logTag, TAG + "canLaunchSync - isForceMobileConnection failed ");
								return 8218;
							}
							if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "canLaunchSync - MobileConnection has been forced ");

						}

					}
				} else if (!bRoamingSyncAllowed &&
						_phoneStateShareObject.getRoaming()) {
					// Roaming is checked only off Wi-Fi.
					if (CoreConfig.DEBUG) Log.w(CoreConfig.logTag, TAG + "canLaunchSync - NetWork is roaming");
					return 8216;
				}
				if (LOCAL_DEBUG) Log.v(CoreConfig.logTag, TAG + "canLaunchSync = true");
				iRet = 0;
			}
		}
		else{
            if(LOCAL_DEBUG) Log.w(CoreConfig.logTag, TAG + "canLaunchSync - _serverUrl " + _serverUrl);
		}
		return iRet;
	}

	/**
	 * prepareDatabases cleans the mappings of the ids passed, and resetDatabaseMappings passes
	 * every connector id.
	 */
	private void cleanDatabaseMappings(int[] currId)
	{
		_remoteSyncManager.prepareDatabases(currId);
	}

	private void resetDatabaseMappings()
	{
		_remoteSyncManager.prepareDatabases(_connectorFactory.getConnectorIds());
	}
	
    /**
     * Does nothing without a credentials object, and clears stored credentials only when asked to.
     */
    private void syncLogout(boolean bClearCredentials) {
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "syncLogout, ClearCredentials=" + bClearCredentials);
        if (_credentialsShareObject == null)
        {
            Log.e(CoreConfig.logTag, TAG + "syncLogout: no Credentials Share Object.");
            return;
        }

        if (bClearCredentials)
        {
			if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "syncLogout: clear credentials.");
            _credentialsShareObject.clearCredentials();
        }
    }
	
    /**
     * A sync marked stopping counts as not ongoing, so battery handling, auto-sync changes and
     * backGroundRequired treat it as finished.
     */
    protected final boolean isSyncOngoing() {
        return (_syncStarted && !_syncStopping);
    }
    
    protected final boolean isSwitchingApn() {
    	return _switchingApn;
    }
	
	/**
	 * A running sync is stopped with 8227, keeping the connection, only when stop-on-low-battery
	 * is on. It is then flagged so onBatteryLevelGood can resume it.
	 */
	@Override
	public final void onBatteryLevelBad()
	{
		try {
			if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "batteryLevelBad");
            if (isSyncOngoing()) {
				if (_stopSyncLowBattery) {
					if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "batteryLevelBad stopping current sync");
					
					_syncSuspendedBattery = true;
					stopSync(false, 8227);
				} else if(CoreConfig.DEBUG) {
					Log.w(CoreConfig.logTag, TAG + "batteryLevelBad no setting stop sync when battery is low");
				}
			} else if(CoreConfig.DEBUG) {
				Log.w(CoreConfig.logTag, TAG + "batteryLevelBad no current sync");
			}
		} catch (Exception e) {
			Log.e(CoreConfig.logTag, TAG + "batteryLevelBad: Exception: ", e);
		}
	}

	/**
	 * Returns null for no databases. Otherwise it returns the names joined by commas, with no
	 * trailing comma.
	 */
	private String buildDbNamesHeader(int[] dbIds)
	{
		if (dbIds == null || dbIds.length == 0)
			return null;
		
		String sDBNames = null;
		StringBuilder dbNamesBuilder = new StringBuilder();
    	for (int i=0 ; i<dbIds.length ; i++)
    	{
    		dbNamesBuilder.append(BConnectorFactory.getDbName(dbIds[i]));
    		if (i < dbIds.length-1)
    			dbNamesBuilder.append(",");
    	}
    	
        if (dbNamesBuilder.length() > 0){
    		sDBNames = dbNamesBuilder.toString();
        }
        
        return sDBNames;
	}

	/**
	 * Lists only the names of databases still in first sync. It returns null when there are none,
	 * so no header is sent.
	 */
	private String buildFirstSyncHeader(int[] dbIds) 
	{
		if (dbIds == null || dbIds.length == 0)
			return null;
		
		String firsSyncDb = null;
		StringBuilder dbNamesBuilder = new StringBuilder();
    	for (int currId : dbIds)
    	{
    		if (_remoteSyncManager.getSyncInfos().isDatabaseFirstSync(currId))
    		{
    			// The comma goes before every name except the first.
    			if (dbNamesBuilder.length() > 0)
    				dbNamesBuilder.append(",");
    			dbNamesBuilder.append(BConnectorFactory.getDbName(currId));
    		}
    	}
    	
        if (dbNamesBuilder.length() > 0){
        	firsSyncDb = dbNamesBuilder.toString();
        }
        
        return firsSyncDb;
	}
    
    /**
     * A non-empty main type maps "backup" to 0, "sync" to 2 and anything else to 1, and any mode
     * 204, 205, 209 or 210 forces 1. The main type string itself is stored as given. An empty main
     * type derives both values from the modes instead.
     */
    private void setSyncType(BASyncLauncher remoteSyncManager, int[] syncModes, int[] dbIds, String mainType)
	{
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "setSyncType");

        if (!TextUtils.isEmpty(mainType))
        {
			int syncType;
            if(mainType.equals("backup"))
                syncType = 0;
            else if(mainType.equals("sync"))
                syncType = 2;
			else 
				syncType = 1;

			// Any restore sync mode makes this a restore
			for (int iCurrCounter = 0; iCurrCounter < syncModes.length; ++iCurrCounter)
			{
				if (syncModes[iCurrCounter] == 204 ||
						syncModes[iCurrCounter] == 205 ||
						syncModes[iCurrCounter] == 209 ||
						syncModes[iCurrCounter] == 210)
				{
					syncType = 1;
					break;
				}
			}
			
            if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "setSyncType: SyncMainType = " + mainType);
            // Both the main type string and the numeric last sync type go into the launcher's sync
            // infos.
            remoteSyncManager.getSyncInfos().setSyncType(mainType);
            remoteSyncManager.getSyncInfos().getLastSyncInfos().setLastSyncType(syncType);
            return;
        }

        setSyncTypeFromSyncModes(remoteSyncManager, syncModes);
	}

    /**
     * Starts as "sync" with type 2. A mode 204, 205, 209 or 210 turns it into "restore" with type
     * 1, and a mode 202, 203, 207 or 208 makes it "backup" with type 0 and stops the loop. So
     * [204, 202] and [202, 204] both give backup.
     */
    private static void setSyncTypeFromSyncModes(BASyncLauncher remoteSyncManager, int[] syncModes) {
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG
				+ "setSyncTypeFromSyncModes");

		String mainType = "sync";
		int syncType = 2;

		// A backup mode wins; otherwise any restore mode makes it a restore
		for (int iCurrCounter = 0; iCurrCounter < syncModes.length; ++iCurrCounter) {
			if (syncModes[iCurrCounter] == 204
					|| syncModes[iCurrCounter] == 205
					|| syncModes[iCurrCounter] == 209
					|| syncModes[iCurrCounter] == 210) {
				mainType = "restore";
				syncType = 1;
			}
			else if (syncModes[iCurrCounter] == 202
					|| syncModes[iCurrCounter] == 203
					|| syncModes[iCurrCounter] == 207
					|| syncModes[iCurrCounter] == 208) 
			{
				mainType = "backup";
				syncType = 0;
				break;
			}
		}
		
		if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "setSyncTypeFromSyncModes: resulting SyncType = " + mainType);
		remoteSyncManager.getSyncInfos().setSyncType(mainType);
		remoteSyncManager.getSyncInfos().getLastSyncInfos().setLastSyncType(syncType);
	}
    
	/**
	 * True only when the sync-while-roaming setting is on and the system data-roaming setting
	 * equals 1. The setting is read from Settings.Secure below API 17 and from Settings.Global
	 * from 17 on, and a read failure counts as not allowed.
	 */
	protected final boolean isRoamingSyncAllowed()
	{
		boolean bRoaming = false;
		if (_syncWhileRoaming)
		{
			// Check whether roaming is enable for sync
			long roaming = 0;
			try 
			{
	        	if (CoreConfig.verbose)
	        		SqlTools.logCall(TAG, "syncWhileRoaming", StackTools.getCallerLocation());
	        	if(VersionTools.getSdkVersion() < 17)
	        	{	
	        		roaming = Settings.Secure.getLong(_context.getContentResolver(), Settings.Secure.DATA_ROAMING);
	        	}
	        	else
	        	{
	        		roaming = Settings.Global.getLong(_context.getContentResolver(), Settings.Global.DATA_ROAMING);
	        	}
			}
			catch (Exception e)
			{
				Log.e(CoreConfig.logTag, TAG + "syncDefaultWhileRoaming", e);
			}
			if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "syncDefaultWhileRoaming = " + (roaming == 1));
			if (roaming == 1)
				bRoaming = true;
		}
	
		return bRoaming;
	}
	
    /**
     * Builds connector parameters for each database in request order, and the case for 2 falls
     * through into the case for 2048. For database 2 with delete on export and a mode that is not
     * server-only, the mode becomes 203 and the flag is raised. Databases 2 and 2048 then build
     * with first sync forced true while the flag is set, so a calendar after contacts gets it too.
     */
    private Object[] buildConnectors(TSyncParam syncParam) 
    {
        int[] dbIds = syncParam.getDbIds();
        int[] syncModes = syncParam.getSyncModes();
        // A null id list yields an empty array.
        int size = ((dbIds != null) ? dbIds.length: 0);
        Object[] connectors = new Object[size];

        for(int iCurrCounter = 0; iCurrCounter < size; ++iCurrCounter)
        {
            boolean firstSync = _remoteSyncManager.getSyncInfos().isDatabaseFirstSync(dbIds[iCurrCounter]);
            
            switch (dbIds[iCurrCounter])
            {
            	case 2:
            		if (_syncServiceParam.deleteOnExport && !PARSERENUM.SyncMode.isServerOnly(syncModes[iCurrCounter]))
            		{
            			syncModes[iCurrCounter] = 203;
            			syncParam.setDeleteOnExport(true);
            		}
                case 2048:
                	connectors[iCurrCounter] = _connectorFactory.createConnectorParameters(dbIds[iCurrCounter], _context, null, firstSync || syncParam.isDeleteOnExport(), _connectorFactory.getConnectorOptions(dbIds[iCurrCounter]));
                  	break;
                default:
                    connectors[iCurrCounter] = _connectorFactory.createConnectorParameters(dbIds[iCurrCounter], _context, null, firstSync, _connectorFactory.getConnectorOptions(dbIds[iCurrCounter]));
                    break;
            }
        }

        return connectors;
    }

	/**
	 * Wi-Fi only means neither the auto nor the manual mode is 3G or 4G. ALL, WIFI and
	 * MOBILE_NETWORK all pass this test.
	 */
	protected final boolean isWifiOnlyTransfer()
    {
        return _syncTransferModeAuto != SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G &&
                _syncTransferModeAuto != SyncConfigTransferMode.SYNC_TRANSFER_MODE_4G &&
                _syncTransferModeManual != SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G &&
                _syncTransferModeManual != SyncConfigTransferMode.SYNC_TRANSFER_MODE_4G;
    }

    /**
     * Copies each extra header into the launch header map, replacing equal keys.
     */
    private void addSpecificHttpHeaders()
    {
    	if(LOCAL_DEBUG) Log.i(CoreConfig.logTag, TAG + "addSpecificHttpHeaders");
    	
    	if(_specificHttpHeaders != null && !_specificHttpHeaders.isEmpty())
    	{
    		
    		// The keys are copied into an array before the values are looked up.
    		String[] a_Keys = new String[_specificHttpHeaders.size()];
    		_specificHttpHeaders.keySet().toArray(a_Keys);
    		
    		for(int i=0; i<_specificHttpHeaders.size(); i++)
    		{
    			_httpHeaders.put(a_Keys[i], _specificHttpHeaders.get(a_Keys[i]));
    		}
    	}
    	else
    	{
    		if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "addSpecificHttpHeaders - no specific headers to add");
    	}
    }

    /**
     * Leaves the map null when the file does not exist. A stored object of an unknown class, or
     * one that is not a map, is ignored and leaves the map unset, while other read errors
     * propagate to onCreate.
     */
    private void loadSpecificHttpHeaders() throws IOException
    {
        File file = _context.getFileStreamPath(FILENAME_SPECIFIC_HEADERS);
        if(file != null && file.exists())
        {
        	ObjectInputStream objectInput = null;
        	FileInputStream fis = null;
        	try{
	        	fis = _context.openFileInput(FILENAME_SPECIFIC_HEADERS);
	        	objectInput = new ObjectInputStream(fis);
	        	
	            _specificHttpHeaders = (Map<String, String>)objectInput.readObject();            		
	    	}
	    	catch (ClassNotFoundException e) {}
	    	catch (ClassCastException e) {}
	    	finally{
	    		// Streams are closed in finally, and an IOException from close propagates like a
	    		// read error.
	    		if(objectInput != null)
	    			objectInput.close();
	    		if(fis != null)
	    			fis.close();
    		}
        }
    }
    
    /**
     * Applies the auto-sync state to every database in the saved list. In native mode with no
     * saved list, database 2 is used instead.
     */
    private void enableAutoSync(boolean bAutoSync, boolean bSyncable)
    {
        if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "enableAutoSync - AutoSync = " + bAutoSync + " - Syncable = "+ bSyncable);
        
        int[] dbIds = null;
        
        dbIds = _sharedPreferencesManager.getAutoSyncDbs(getSupportedDatabases());
        
        // to handle many accounts, but the calendar
        if (dbIds == null && _accountController.getMode() == AccountController.AccountControllerMode.MODE_NATIVE)
        {
        	dbIds = new int[1];
        	dbIds[0] = 2;
        }
        
        if (dbIds != null) 
        {
            for(int iCurrCounter = 0, max = dbIds.length; iCurrCounter < max; ++iCurrCounter) 
                enableAutoSyncForDatabase(bAutoSync, bSyncable, dbIds[iCurrCounter]);
        }
    }
    
    /**
     * iCurrCounter carries a database id here. The account controller is updated first, then the
     * database's content type listener is added or removed, with SYNC_ACCOUNT following CONTACT in
     * raw-contacts mode. An id without a content type is only logged.
     */
    private void enableAutoSyncForDatabase(boolean bAutoSync, boolean bSyncable, int iCurrCounter) 
    {
        if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "enableAutoSync - AutoSync = " + bAutoSync + " - Syncable = "+ bSyncable);
        
        _accountController.enableAutoSync(bAutoSync, bSyncable, iCurrCounter);
        DataObserversManager.NotificationContentChanged notificationContentChanged = BConnectorFactory.getNotificationContent(iCurrCounter);
        
        if (notificationContentChanged != null) 
        {
            if (bAutoSync)
            {
                if (_contentChangedShareObject != null){
                	if(_accountController.getMode() == AccountController.AccountControllerMode.MODE_RAWCONTACTS && notificationContentChanged == DataObserversManager.NotificationContentChanged.CONTACT)
                		_contentChangedShareObject.registerContentListener(DataObserversManager.NotificationContentChanged.SYNC_ACCOUNT, this);   
                	_contentChangedShareObject.registerContentListener(notificationContentChanged, this);
                }     
                else
                    Log.e(CoreConfig.logTag, TAG + "enableAutoSync -  _contentChangedShareObject NULL");
            }
            else 
            {
                if (_contentChangedShareObject != null){
                	if(_accountController.getMode() == AccountController.AccountControllerMode.MODE_RAWCONTACTS && notificationContentChanged == DataObserversManager.NotificationContentChanged.CONTACT)
                		_contentChangedShareObject.unregisterContentListener(DataObserversManager.NotificationContentChanged.SYNC_ACCOUNT, this);
                	_contentChangedShareObject.unregisterContentListener(notificationContentChanged, this);
                }
                else
                    Log.e(CoreConfig.logTag, TAG + "enableAutoSync -  _contentChangedShareObject NULL");
            }
        }
        else
        {
            Log.e(CoreConfig.logTag, TAG + "enableAutoSync -  notificationContentChanged NULL");
        }
    }

	/**
	 * Builds a fresh transport parameter object from the configured class and the service
	 * parameters, reading credentials from the credentials object at call time, and hands it to
	 * the launcher. Without a launcher it only logs.
	 */
	private void setHttpParameters() 
	{
    	if(_remoteSyncManager != null)
    	{
    		BBasicTransportParams basicTransportParams = BTransportParamsFactory.create(_syncServiceParam.transportParamsClassName);
			basicTransportParams.setUserAgent(BBasicTransportParams.encodeForDevice("SyncClient"));
			basicTransportParams.setHeaders(_httpHeaders);

    		basicTransportParams.setCompressionEnabled(_syncServiceParam.proxyManagementEnabled);
    		basicTransportParams.setMaxAttempts(_syncServiceParam.maxMsgSize);
    		basicTransportParams.setMinDelay(_syncServiceParam.maxMsgSizeWifi);
    		basicTransportParams.setMaxDelay(_syncServiceParam.maxMsgSizeMultiMediaWifi);
    		basicTransportParams.setMaxRetries(_syncServiceParam.syncConnectionRetries);
    		basicTransportParams.setConnectTimeout(_syncServiceParam.connectionTimeout);
    		basicTransportParams.setSocketTimeout(_syncServiceParam.connectionTimeoutWifi);
    		basicTransportParams.setCurrentAttempt(_syncServiceParam.retryDelay);
    		basicTransportParams.setUseCookies(_syncServiceParam.cookiesEnabled);
    		// External cookies are persisted only while some are stored.
    		basicTransportParams.setPersistCookies(_hasExternalCookies);
    		basicTransportParams.setGzipEnabled(_syncServiceParam.httpCompress);

    		// Credentials are read when this runs, which is why startSyncIfPossible calls it again
    		// before each launch.
    		if(_credentialsShareObject != null)
    		{
    			basicTransportParams.setUsername(_credentialsShareObject.getLogin());
    			basicTransportParams.setPassword(_credentialsShareObject.getPassword());
    		}

    		basicTransportParams.setPort(_syncServiceParam.maxAuthAttempts);

    		_remoteSyncManager.getSyncInfos().setHttpParams(basicTransportParams);
    	}
    	else
    		Log.e(CoreConfig.logTag, TAG + "setSyncParameters(): no remote sync manager.");
    }

	/**
	 * Reads suspended databases from the stored suspend infos, where each byte array starts with a
	 * database id int followed by a mode int. Ids and modes are applied to the intent's parameter
	 * only when both lists have the same non-zero length. A record that fails after its id leaves
	 * the lists uneven, so nothing is applied.
	 */
	private void setResumeDbAndSyncMode(Intent intent) 
    {  
	    ArrayList<Integer> dbIdList = new ArrayList<Integer>();
	    ArrayList<Integer> syncModeList = new ArrayList<Integer>();
	    BSuspendInfos suspendInfo = BSuspendInfos.load(_context);
	    TSyncParam syncParam;
	    
	    if (suspendInfo.alreadyExist() == true)
                {
	        ArrayList<byte[]> byteList = suspendInfo.getByteArrays();
	            
	            if(byteList != null)
                    {
	    		if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "setResumeDbAndSyncMode: reading resume info, number of db=" + byteList.size());
	    				
	    		for(Iterator<byte[]> it = byteList.iterator(); it.hasNext();)
	            {
	    		    byte[] byteInfo = it.next();
	    		    DataInputStream dataInfo = new DataInputStream(new ByteArrayInputStream(byteInfo));
	    		    try 
                    {
	    			dbIdList.add(Integer.valueOf(dataInfo.readInt()));
	    			syncModeList.add(Integer.valueOf(dataInfo.readInt()));
	    		    } 
	    		    catch (IOException e) 
	    		    {
	    		        Log.e(CoreConfig.logTag, TAG + "setResumeDbAndSyncMode: IOException while reading suspended info" ,e);
	    		    }
	    		    finally
	    		    {
	    			    try 
                        {
					    dataInfo.close();
				    } 
                        catch (IOException e) 
                        {
					    Log.e(CoreConfig.logTag, TAG + "setResumeDbAndSyncMode: IOException while closing suspended info", e);
				    }
	    		    }
	    		}
	    		
			if (dbIdList.size() > 0 && dbIdList.size() == syncModeList.size() )
	            {
				int[] dbIds = new int[dbIdList.size()];
				int[] syncModes = new int[dbIds.length];
				
				for(int iCurrCounter = 0; iCurrCounter < dbIds.length; ++iCurrCounter) 
				{
				    dbIds[iCurrCounter] = dbIdList.get(iCurrCounter).intValue();
				    syncModes[iCurrCounter] = syncModeList.get(iCurrCounter).intValue();
				}
				if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "setResumeDbAndSyncMode: # of db to resume = " + dbIds.length);
				 
				if (dbIds.length > 0)
                    {
				    syncParam = (TSyncParam)intent.getSerializableExtra("SYNC_PARAM");
				    if (syncParam != null)
                        {
					syncParam.setDbIds(dbIds);
					syncParam.setSyncModes(syncModes);
				    }
				    else
				    {
					Log.w(CoreConfig.logTag, TAG + "setResumeDbAndSyncMode: TSyncParam is null.");
				    }
	                }
	            }
	            }
                    else
	            {
	                Log.w(CoreConfig.logTag, TAG + "setResumeDbAndSyncMode: no resume data");
	            }
	        }
	    else
	    {
	        if(CoreConfig.DEBUG)
	            Log.d(CoreConfig.logTag, TAG + "setResumeDbAndSyncMode: no resume info");
	    }
	}
    
    /**
     * Starts a sync from a push only while auto-sync is on: in native mode as the account
     * controller reports it, otherwise when SyncAtAnyChange is AT_CHANGES.
     */
    private void onNewPushCommand(Object o){
    
         if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "onNewPushCommand");
         
         boolean autoSyncEnabled = false;
         if (_accountController != null && _accountController.getMode() == AccountController.AccountControllerMode.MODE_NATIVE)
        	 autoSyncEnabled = _accountController.isAutoSyncEnabled();
         else
        	 autoSyncEnabled = (_sharedPreferencesManager.getInt("SyncAtAnyChange", 1) == PREFS_BACKUP_MODE_AT_CHANGES);
         
         if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG  + "onNewPushCommand - autoSync = " + autoSyncEnabled);
         
         if (!autoSyncEnabled)
         {
        	 Log.w(CoreConfig.logTag, TAG + "onNewPushCommand - ignored becasue auto-sync is not enabled");
        	 return;
         }
    
    if(o instanceof SyncParameters && _connectorFactory != null)
    {
	    SyncParameters paramsObject = (SyncParameters)o;
	    
	    if(paramsObject != null)
	    {

		    int mode = paramsObject.mode;
		    int[] dbs = paramsObject.clientSyncTypes;
		    ArrayList<String> mediaList = paramsObject.contentTypes;
		    int[] syncModes = paramsObject.serverSyncTypes;
		    boolean reSync = paramsObject.resume;
		    // Roaming permission comes from the current settings, not from the push.
		    boolean roaming = isRoamingSyncAllowed();
		    int syncType = paramsObject.syncType;
		    boolean retrySync = paramsObject.retrySync;
		    boolean stopIfNoChangeSync = paramsObject.stopIfNoChange;
		    
 
		    // The push's serverUri field is used as the sync main type.
		    String mainType = paramsObject.serverUri;
		    
		    if(CoreConfig.DEBUG) Log.v(CoreConfig.logTag, TAG + "onNewPushCommand : mainType=" + mainType);
		    // Without explicit ids, content type URIs are mapped to connector ids. An unknown or
		    // empty URI leaves 0 in its slot, and the support check below drops it unless 0 is a
		    // supported connector.
		    if((dbs == null || dbs.length == 0) && mediaList != null && mediaList.size() > 0)
		    {
			    Iterator<String> iterator = mediaList.iterator();
			    dbs = new int[mediaList.size()];
			    
			    int index = 0;
			    while (iterator.hasNext())
			    {	
			    	String mediaUri = iterator.next();
				    if(!TextUtils.isEmpty(mediaUri))
				    {
					    int mediaId = _connectorFactory.getConnectorTypeId(mediaUri);
					    
					    if(mediaId != -1)
						    dbs[index] = mediaId;
					    // handle for example when we select a contact db in the sync account list
	                    else if(CoreConfig.DEBUG) Log.v(CoreConfig.logTag, TAG + "onNewCommand invalid uri and id " + mediaUri);
				    }

				    index++;
			    }
		    }	
		    
		    boolean bIgnoreEvent = false;
		    // Calendar (2048) is excluded when CalendarTools.checkCalendarState does not return 3.
		    // The backupAccountCalendarsAsOne connector option is passed to that check.
		    if (dbs != null && dbs.length > 0)
		    {
			    for (int iCurrCounter = 0, max = dbs.length; iCurrCounter < max; ++iCurrCounter) 
		        {
	                if(dbs[iCurrCounter] == 2048)
	                {
	                	boolean bSyncAllCalendars = false;
	                	Map<String, String> optionsMap =  _connectorFactory.getConnectorOptions(2048);
	                	if (optionsMap != null && optionsMap.containsKey("backupAccountCalendarsAsOne"))
	                	{
	                		bSyncAllCalendars = Boolean.parseBoolean(optionsMap.get("backupAccountCalendarsAsOne"));
	                	}
	                    int calendarState = CalendarTools.checkCalendarState(_context, bSyncAllCalendars, null);
	                    if(calendarState != 3)
	                    {
	                        bIgnoreEvent = true;
	                        Log.w(CoreConfig.logTag, TAG + "onNewCommand checkCalendarState , state " + calendarState);
	                        Log.w(CoreConfig.logTag, TAG + "onNewCommand state not decided, so exclude the event database for syncing because we can't sync it if calendar has not choosen");
	                    }
	                }
		        }
		    }
		    
		    // Keeps supported ids, and the modes at the same index, in order. For example, [2,
		    // 2048, 99] with 99 unsupported and the calendar excluded gives [2]. The arrays are
		    // cut to the kept count only when something was dropped.
		    if(dbs != null && dbs.length > 0)
		    {
		    	int[] dbValid = new int[dbs.length];
		    	int[] modeValid = null;
		    	
		    	if(syncModes != null)
		    		modeValid = new int[syncModes.length];
	
		    	int j = 0;
		    	for(int i = 0; i< dbs.length ; i++)
		    	{
		    		if(_connectorFactory.supportsConnector(dbs[i]))
		    		{
		    			// An excluded calendar is dropped and logged, and other ids pass.
		    			if (!bIgnoreEvent || (dbs[i] != 2048 && bIgnoreEvent))
		    			{
			    			dbValid[j] = dbs[i];
			    			
			    			if(syncModes != null)
			    				modeValid[j] = syncModes[i];
			    			
			    			if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, new StringBuilder(TAG).append("onNewCommand db supported : ").append(dbValid[j]).append(" mode : ").append(modeValid != null ? (Object) Integer.valueOf(modeValid[j]) : "").toString());
			    			
			    			j++;
		    			}
		    			else
	                    {
		    			    if (dbs[i] == 2048)
	                        Log.w(CoreConfig.logTag, TAG + "onNewCommand EVENT excluded");
	                    }
	                }
	        	    else Log.w(CoreConfig.logTag, TAG + "onNewCommand: database not supported so ignored, " + dbs[i]);
		    	}
		    	
		    	if(dbValid.length > 0 && dbValid.length != j)
		    	{
		    		int[] tabDb = new int[j];
		    		
		    		int[] tabMode = null;
		    		
		    		if(syncModes != null)
		    			tabMode = new int[j];
		    		
		    		System.arraycopy(dbValid, 0, tabDb, 0, j);
		    		
		    		if(syncModes != null)
		    			System.arraycopy(modeValid, 0, tabMode, 0, j);
		    		
		    		dbs = tabDb;
		    		syncModes = tabMode;
		    	}
		    	else
		    	{
		    		dbs = dbValid;
		    		syncModes = modeValid;
		    	}
	
	   
		    	TSyncParam syncParam = new TSyncParam(_context);
		    	
	    		syncParam.setDbIds(dbs);
	    		syncParam.setSyncModes(syncModes);
	    		
		    	syncParam.setSyncCmd(mode);
		    	syncParam.setResume(reSync);
		    	syncParam.setRoaming(roaming);
		    	syncParam.setStopIfNoChange(stopIfNoChangeSync);
		    	syncParam.setSyncType(syncType);
		    	syncParam.setRetrySync(retrySync);
		    	syncParam.setSyncMainType(mainType);
		    	// Push syncs never broadcast a cannot-start error.
		    	syncParam.setSilentErrorMode(true);
		    	
		    	if(syncParam.getDbIds() != null)
		    	{
		    		setSyncModes(syncParam);
		            setSyncNotifsUI(syncParam);
		            setTransferModePerConnector(syncParam);
		    	}
		    	
		    	if(LOCAL_DEBUG) Log.v(CoreConfig.logTag,  TAG + "onNewPushCommand : TSyncParam.SyncModes = " +  Arrays.toString(syncParam.getSyncModes()));
		    	
		    	// Completion runs after the modes are filled, so a prepended account database gets
		    	// its own mode from addSyncAccountDb.
		    	completeSyncDatabases(syncParam);
		    	_syncQueueController.startSyncAsap(syncParam);
		    }
	    }
	}
    else {
        Log.e(CoreConfig.logTag,  TAG + "onNewPushCommand - Error: parameter illegal.");
    }
        
}

    /**
     * In raw-contacts mode, a request containing contacts (2) but not the account database (1)
     * gets 1 prepended. Other modes and null ids are left as they are.
     */
    private void completeSyncDatabases(TSyncParam syncParam) 
    {
        if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "completeSyncDatabases");

        if(syncParam == null || syncParam.getDbIds() == null)
        {
            if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "completeSyncDatabases: empty params.");
            return;
        }

        if (_accountController.getMode() == AccountController.AccountControllerMode.MODE_RAWCONTACTS) 
        {
            boolean contacts = false;
            boolean accountType = false;
            int[] dbIds = syncParam.getDbIds();

            // The loop stops early only when 1 is seen before 2; otherwise it scans every id.
            for (int i = 0, max = dbIds.length; i < max; i++) {

                if (dbIds[i] == 1)
                {
                	accountType = true;
                }
                else if (dbIds[i] == 2)
                {
                    contacts = true;
                    if (accountType)
                        break;
                }
            }

    		if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "completeSyncDatabases: found contacts=" + contacts + ", syncaccount=" + accountType);
            if (contacts && !accountType) {
                addSyncAccountDb(syncParam);
            }
        }
    }
    
    /**
     * Prepends database 1 and, when modes exist, its mode, taken from the connector 1 option
     * "<main type>ProfileSyncMode" or else 202. For example, ids [2] with modes [m] become [1, 2]
     * and [202, m].
     */
    private void addSyncAccountDb(TSyncParam syncParam) 
    {
        if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "addSyncAccountDb");

        int[] dbIds = syncParam.getDbIds();
        int[] newDbIds = new int[dbIds.length + 1];
        newDbIds[0] = 1;
        
        for(int iCurrCounter = 0; iCurrCounter < dbIds.length; ++iCurrCounter) {
            newDbIds[iCurrCounter + 1] = dbIds[iCurrCounter];
        }
        syncParam.setDbIds(newDbIds);
        
        if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "addSyncAccountDb: new DB ids=" + Arrays.toString(syncParam.getDbIds()));

        int[] syncModes = syncParam.getSyncModes();

        if(syncModes != null) {
            int accountSyncMode = 202;

            StringBuilder sKey = new StringBuilder(syncParam.getSyncMainType()).append(SYNC_MODE_PARAM_SUFFIX);
            Map<String, String> optionsMap = _connectorFactory.getConnectorOptions(1);

            if(optionsMap != null && optionsMap.containsKey(sKey.toString())) {
                String configSyncMode = optionsMap.get(sKey.toString());
                // A non-numeric option makes Integer.parseInt throw NumberFormatException.
                accountSyncMode = Integer.parseInt(configSyncMode);
            }
            int[] newSyncModes = new int[syncModes.length + 1];
            newSyncModes[0] = accountSyncMode;
            for(int iCurrCounter = 0; iCurrCounter < syncModes.length; ++iCurrCounter) {
                newSyncModes[iCurrCounter + 1] = syncModes[iCurrCounter];
            }
            syncParam.setSyncModes(newSyncModes);

            if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "addSyncAccountDb: new sync modes=" + Arrays.toString(syncParam.getSyncModes()));
        }
    }
    
    /**
     * Fills modes only when none are set and a main type exists, from each connector's "<main
     * type>ProfileSyncMode" option. A database without that option keeps 0.
     */
    protected final void setSyncModes(TSyncParam syncParam) {
        StringBuilder str = new StringBuilder("SyncMainType ").append(syncParam.getSyncMainType());
        
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "TSyncParam setSyncModes " + str);
        
        int[] dbIds = syncParam.getDbIds();
        
        if(dbIds == null) {
            Log.e(CoreConfig.logTag, TAG + "TSyncParam setSyncModes: Database IDs null.");
            return;
        }
        
        int[] syncModes = syncParam.getSyncModes();
        
        if(syncModes == null || (syncModes != null && syncModes.length == 0)) {
            if(TextUtils.isEmpty(syncParam.getSyncMainType()))
            {
                if(CoreConfig.DEBUG) Log.e(CoreConfig.logTag, TAG + "TSyncParam setSyncModes connector empty");
                return;
            }
            
            StringBuilder sKey = new StringBuilder(syncParam.getSyncMainType()).append(SYNC_MODE_PARAM_SUFFIX);
            
            syncModes = new int[dbIds.length];
            
            for(int iCurrCounter = 0; iCurrCounter < dbIds.length; ++iCurrCounter) 
            {
                Map<String, String> optionsMap = _connectorFactory.getConnectorOptions(dbIds[iCurrCounter]);

                if(optionsMap != null && optionsMap.containsKey(sKey.toString())) {
                    String configSyncMode = optionsMap.get(sKey.toString());
                    syncModes[iCurrCounter] = Integer.parseInt(configSyncMode);

                    str.append(", ").append(dbIds[iCurrCounter]).append(" SyncModes ").append(syncModes[iCurrCounter]);
                }
                else{
                    Log.e(CoreConfig.logTag,
                            TAG + "TSyncParam setSyncModes FAILED no key for dbId" + dbIds[iCurrCounter] + " sKey " + sKey);
                }


                if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "TSyncParam setSyncModes for " + str);

            }
            syncParam.setSyncModes(syncModes);
        }
        else if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "TSyncParam setSyncModes SyncModes already defined ");
    }

    /**
     * Fills notification flags only when none are set and a main type exists. Each flag defaults
     * to true and is replaced by the connector's "<main type>SyncNotifUI" option when present.
     */
    protected final void setSyncNotifsUI(TSyncParam syncParam) {
        StringBuilder str = new StringBuilder("SyncMainType ").append(syncParam.getSyncMainType());
        
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "TSyncParam setSyncNotifsUI " + str);
        
        int[] dbIds = syncParam.getDbIds();
        
        if(dbIds == null) {
            Log.e(CoreConfig.logTag, TAG + "TSyncParam setSyncNotifsUI: Database IDs null.");
            return;
        }
        
        boolean[] syncNotifsUI = syncParam.getSyncNotifsUI();
        
        if(syncNotifsUI == null || (syncNotifsUI != null && syncNotifsUI.length == 0)) {
            if(TextUtils.isEmpty(syncParam.getSyncMainType()))
            {
                if(CoreConfig.DEBUG) Log.d(CoreConfig.logTag, TAG + "TSyncParam setSyncNotifsUI connector empty");
                return;
            }
            
            StringBuilder sKey = new StringBuilder(syncParam.getSyncMainType()).append(SYNC_NOTIF_PARAM_SUFFIX);
            
            syncNotifsUI = new boolean[dbIds.length];
            
            for(int iCurrCounter = 0; iCurrCounter < dbIds.length; ++iCurrCounter) 
            {
                // Default value is true
                syncNotifsUI[iCurrCounter] = true;

                Map<String, String> optionsMap = _connectorFactory.getConnectorOptions(dbIds[iCurrCounter]);

                if(optionsMap != null && optionsMap.containsKey(sKey.toString())) {
                    String configSyncMode = optionsMap.get(sKey.toString());
                    // Boolean.parseBoolean returns false for anything other than "true" in any
                    // letter case.
                    syncNotifsUI[iCurrCounter] = Boolean.parseBoolean(configSyncMode);

                    str.append(", ").append(dbIds[iCurrCounter]).append(" SyncNotifs ").append(syncNotifsUI[iCurrCounter]);
                }else{
                    if(LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "TSyncParam setSyncNotifsUI no key for dbId, so default value " + dbIds[iCurrCounter] + " sKey " + sKey);
                }

            }
            syncParam.setSyncNotifsUI(syncNotifsUI);
        }
        else if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "TSyncParam setSyncNotifsUI SyncNotif already defined ");
    }
    
    /**
     * Starts from the stored auto mode for sync type 2, or the manual mode otherwise, then ANDs it
     * with every connector's transferMode option. With a stored -1 (all bits set) and options "2"
     * and "3", the result is 2. A stored 1 with option "2" gives 0.
     */
    private void setTransferModePerConnector(TSyncParam syncParam){
        if (LOCAL_DEBUG) Log.d(CoreConfig.logTag, TAG + "TSyncParam setTransferModePerConnector");  
    	int[] dbIds = syncParam.getDbIds();
    	
    	if(dbIds == null) {
            Log.e(CoreConfig.logTag, TAG + "TSyncParam setTransferModePerConnector: Database IDs null.");
            return;
        }
        
    	int mode =  0;
    	if(syncParam.getSyncType() == 2)
    		mode = _sharedPreferencesManager.getInt("preftransfermodeauto", _syncServiceParam.transferModeAuto);
      	else
    		mode = _sharedPreferencesManager.getInt("preftransfermodemanual", _syncServiceParam.transferMode);
      	
    	for(int iCurrCounter = 0; iCurrCounter < dbIds.length; ++iCurrCounter) 
        {
    		//check if set in connector => set to 0 if not enabled in connector
    		Map<String, String> optionsMap = _connectorFactory.getConnectorOptions(dbIds[iCurrCounter]);

            if(optionsMap != null && optionsMap.containsKey("transferMode")) {
                String configTransferMode = optionsMap.get("transferMode");
                // A non-numeric transferMode option makes Integer.parseInt throw.
                mode = Integer.parseInt(configTransferMode) & mode;
            }
    	}
    	syncParam.setTransferMode(mode);
    }

	@Override
	public void onPhoneStateChanged(int iPhoneState) {}

	/**
	 * Stores the auto mode through the prefs controller, and the manual mode as 1 for 3G, 4 for
	 * 4G, 2 for Wi-Fi, -1 for all and 8 for mobile network. Any other mode keeps the configured
	 * default. Commits at once.
	 */
	private void saveTransferModes()
	{
		_sharedPreferencesManager.saveTransferMode(_syncTransferModeAuto, _syncServiceParam.transferModeAuto);
		
		int iTransferModeManual = _syncServiceParam.transferMode;
		switch(_syncTransferModeManual)
		{
		case SYNC_TRANSFER_MODE_3G:
			iTransferModeManual = 1;
			break;
		case SYNC_TRANSFER_MODE_4G:
			iTransferModeManual = 4;
			break;
		case SYNC_TRANSFER_MODE_WIFI:
			iTransferModeManual = 2;
			break;
		case SYNC_TRANSFER_MODE_ALL:
			iTransferModeManual = -1;
			break;
		case SYNC_TRANSFER_MODE_MOBILE_NETWORK:
			iTransferModeManual = 8;
			break;
		default:
			break;
		}
		_sharedPreferencesManager.putInt("preftransfermodemanual", iTransferModeManual);
		_sharedPreferencesManager.commit();
	}

	/**
	 * Reads both stored modes, defaulting to the configured values when sync over Wi-Fi is on and
	 * to 1 otherwise. 1 maps to 3G, 4 to 4G, 8 to mobile network, 2 to Wi-Fi, and -1 or any
	 * unknown value to ALL.
	 */
	private void loadTransferModes()
	{
    	SyncConfigTransferMode transferMode;
    	int wAvlbT;
        wAvlbT = _sharedPreferencesManager.getInt("preftransfermodeauto", 
        		_syncServiceParam.syncOverWifi ? _syncServiceParam.transferModeAuto : 1);
		switch (wAvlbT)
		{
    	case -1:
    		transferMode = SyncConfigTransferMode.SYNC_TRANSFER_MODE_ALL;
    		break;
    	case 1:
    		transferMode = SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G;
    		break;
    	case 4:
    		transferMode = SyncConfigTransferMode.SYNC_TRANSFER_MODE_4G;
    		break;
    	case 8:
    		transferMode = SyncConfigTransferMode.SYNC_TRANSFER_MODE_MOBILE_NETWORK;
    		break;
    	case 2:
    		transferMode = SyncConfigTransferMode.SYNC_TRANSFER_MODE_WIFI;
    		break;
    	default:
    		transferMode = SyncConfigTransferMode.SYNC_TRANSFER_MODE_ALL;
    		break;
		}
    	
        _syncTransferModeAuto = transferMode;
        
        wAvlbT = _sharedPreferencesManager.getInt("preftransfermodemanual", 
        		_syncServiceParam.syncOverWifi ? _syncServiceParam.transferMode : 1);
		switch (wAvlbT)
		{
    	case -1:
    		transferMode = SyncConfigTransferMode.SYNC_TRANSFER_MODE_ALL;
    		break;
    	case 1:
    		transferMode = SyncConfigTransferMode.SYNC_TRANSFER_MODE_3G;
    		break;
    	case 4:
    		transferMode = SyncConfigTransferMode.SYNC_TRANSFER_MODE_4G;
    		break;
    	case 8:
    		transferMode = SyncConfigTransferMode.SYNC_TRANSFER_MODE_MOBILE_NETWORK;
    		break;
    	case 2:
    		transferMode = SyncConfigTransferMode.SYNC_TRANSFER_MODE_WIFI;
    		break;
    	default:
    		transferMode = SyncConfigTransferMode.SYNC_TRANSFER_MODE_ALL;
    		break;		
    	}
    	
    	_syncTransferModeManual = transferMode;
		// Writing back here makes an unknown stored manual value persist as -1.
		saveTransferModes();
	}
	
	/**
	 * Stores the URL in memory and in prefs, committing only when asked. A null URL, as
	 * cleanService passes, is stored as it is.
	 */
	private void setServerUrl(String sServerUrl, boolean bCommit) {
		_serverUrl = sServerUrl;
		_sharedPreferencesManager.putString("prefsyncserverurl", _serverUrl);
		if(bCommit)
		    _sharedPreferencesManager.commit();
	}
}
