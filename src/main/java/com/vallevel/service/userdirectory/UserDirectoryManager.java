package com.vallevel.service.userdirectory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractServiceComponent;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.ShareObject;
import com.vallevel.service.credentials.CredentialsManager;
import com.vallevel.service.impl.BatteryExManager;
import com.vallevel.service.impl.PhoneStateManager;
import com.vallevel.service.pushnotification.PushNotificationManager;
import com.vallevel.service.pushnotification.parameters.SmsParameters;
import com.vallevel.service.request.RequestManager$RequestManagerShareObject;
import com.vallevel.service.userdirectory.request.helper.UserDirectoryRequestHelper;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.TimeOutThread;
import com.vallevel.tools.device.DeviceTools;
import com.vallevel.tools.userdirectory.UserDirectoryTools;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements four callback interfaces: a credentials change can trigger a local logout, push
 * notifications carry both a new push token and incoming SMS text, the timeout callback ends a
 * flow whose SMS never came, and the phone state callbacks are left empty.
 */
public class UserDirectoryManager extends BAbstractServiceComponent
implements CredentialsManager.ICredentialsListener,
PhoneStateManager.IPhoneStateListener,
PushNotificationManager.IPushNotificationListener,
TimeOutThread.TimeOutThreadCallback{

	private static final String TAG = "UserDirectoryManager - ";

	/**
	 * Starts false whatever CoreConfig.DEBUG holds, because the && short-circuits on the literal
	 * false; the field is not final, so the verbose logs it guards appear only if something sets
	 * it at run time. Logs guarded by CoreConfig.DEBUG are not affected by it.
	 */
	public static boolean LOCAL_DEBUG = false && CoreConfig.DEBUG;


	public static final String NAME = "UserDirectoryManager";

	//******** STATES *********
	protected int _currentFlowState;
	
	/**
	 * Idle value of _currentFlowState. Every user-started start state except logout and storage
	 * retrieval refuses to run unless the state is STATE_NONE, and sendFlowResult,
	 * finishFlowWithState and sendFlowBroadcast put it back here, as does sendFlowError for every
	 * code except 10.
	 */
	public static final int STATE_NONE = 0;

	/**
	 * Login states only gather and check credentials, then branch: never-validated credentials go
	 * on to the first-use group, validated ones to the shorter autologin group.
	 */
	public static final int STATE_LOGIN_START = 1;
	public static final int STATE_LOGIN_CHECK_CREDENTIALS = 2;
	public static final int STATE_LOGIN_CHECK_FIRSTUSE = 3;

	/**
	 * First-use states. Their numeric order is not their run order:
	 * STATE_FIRSTUSE_GET_FULL_DATA_URIS is 18, after STATE_FIRSTUSE_END, and 11 and 13 are
	 * skipped. Values across all groups must stay distinct because onFlow and getCommandName both
	 * switch on them.
	 */
	public static final int STATE_FIRSTUSE_START = 4;
	public static final int STATE_FIRSTUSE_GET_DEPLOYMENT = 5;
	public static final int STATE_FIRSTUSE_GET_USER_INFO = 6;
	public static final int STATE_FIRSTUSE_GET_DEVICE_KEY = 7;
	public static final int STATE_FIRSTUSE_GET_DEVICES_AGENTS = 8;
	public static final int STATE_FIRSTUSE_CHECK_DEVICE_AGENT = 9;
	public static final int STATE_FIRSTUSE_CREATE_DEVICE_AGENT = 10;
	public static final int STATE_FIRSTUSE_UPDATE_DEVICE_AGENT = 12;
	public static final int STATE_FIRSTUSE_GET_SUMMARY = 14;
	public static final int STATE_FIRSTUSE_GET_RHM_DATAS_URL = 15;
	public static final int STATE_FIRSTUSE_GET_PROFILE = 16;
	public static final int STATE_FIRSTUSE_END = 17;
	public static final int STATE_FIRSTUSE_GET_FULL_DATA_URIS = 18;

	/**
	 * Autologin states, entered from STATE_LOGIN_CHECK_FIRSTUSE when the stored credentials are
	 * already validated; getCommandName reports them under the login command, so their results
	 * also update the authentication state.
	 */
	public static final int STATE_AUTOLOGIN_START = 20;
	public static final int STATE_AUTOLOGIN_GET_DEPLOYMENT = 21;
	public static final int STATE_AUTOLOGIN_GET_USER = 22;
	public static final int STATE_AUTOLOGIN_GET_DEVICES_AGENTS = 23;
	public static final int STATE_AUTOLOGIN_CHECK_DEVICE_AGENT = 24;
	public static final int STATE_AUTOLOGIN_GET_SUMMARY = 25;
	public static final int STATE_AUTOLOGIN_END = 26;

	/**
	 * Forgotten password states; this group is numbered 40 to 43 although it is declared before
	 * the finalize-account group, which uses 30 to 36.
	 */
	public static final int STATE_FORGOT_PASSWORD_START = 40;
	public static final int STATE_FORGOT_PASSWORD_GET_DEPLOYMENT = 41;
	public static final int STATE_FORGOT_PASSWORD_REQUEST = 42;
	public static final int STATE_FORGOT_PASSWORD_END = 43;

	/**
	 * Finalize-account states, entered either by the finalizeaccount command carrying an SMS code
	 * or directly by checkSilentSmsAndValidate once a silent SMS arrives at the end of account
	 * creation.
	 */
	public static final int STATE_FINALIZE_ACCOUNT_START = 30;
	public static final int STATE_FINALIZE_ACCOUNT_LOGIN = 31;
	public static final int STATE_FINALIZE_ACCOUNT_GET_DEVICE_KEY = 32;
	public static final int STATE_FINALIZE_ACCOUNT_CREATE_DEVICE_AGENT = 33;
	public static final int STATE_FINALIZE_ACCOUNT_GET_RHM_DATAS_URL = 34;
	public static final int STATE_FINALIZE_ACCOUNT_END = 35;
	public static final int STATE_FINALIZE_ACCOUNT_GET_FULL_DATA_URIS = 36;

	/**
	 * Single-step flow: the start state stores the given credentials, headers and service URL and
	 * reports at once, with no server request.
	 */
	public static final int STATE_SET_AUTHENTICATION_START = 66;

	/**
	 * Single-step flow that sends a new push token to the current device agent; its result goes to
	 * the setpsuhtoken command, for which onCreate creates no listener list, so only the broadcast
	 * reports it.
	 */
	public static final int STATE_SET_PUSH_TOKEN = 54;

	/**
	 * Create-account states. With a non-standard port the END state does not report success itself
	 * but waits for the silent SMS and then continues into the finalize-account states.
	 */
	public static final int STATE_CREATE_ACCOUNT_START = 77;
	public static final int STATE_CREATE_ACCOUNT_USERPROVISIONNING = 78;
	public static final int STATE_CREATE_ACCOUNT_END = 79;
	
	/**
	 * Request-SMS-code states send the same user provisioning request as account creation but
	 * report success at END without waiting for any SMS.
	 */
	public static final int STATE_REQUEST_SMS_CODE_START = 81;
	public static final int STATE_REQUEST_SMS_CODE_USERPROVISIONNING = 82;
	public static final int STATE_REQUEST_SMS_CODE_END = 83;

	/**
	 * Logout states; STATE_LOGOUT_START runs even while another flow is in progress, only logging
	 * a warning.
	 */
	public static final int STATE_LOGOUT_START = 94;	
	public static final int STATE_LOGOUT_END = 95;

	/**
	 * STATE_RETRIEVE_STORAGE fetches the summary with no busy check; STATE_REMOTE_ACCOUNTS is
	 * never an onFlow case and only labels the broadcast sent by sendFlowBroadcast.
	 */
	public static final int STATE_RETRIEVE_STORAGE = 96;	
	public static final int STATE_REMOTE_ACCOUNTS = 97;	

	//******** INPUT PARAMS *********
	public static final String PARAM_RESULT_RECEIVER = "result_receiver_param";
	/**
	 * Keys of the user parameters sent both by sendUserParameters and by the updateuserparameters
	 * reply; together they carry the stored login, password, MSISDN and token along with the
	 * authentication state and the storage.
	 */
	public static final String PARAM_AUTHENTICATION_TOKEN = "authentication_state_token";
	public static final String PARAM_AUTHENTICATION_LOGIN = "authentication_state_login";
	public static final String PARAM_AUTHENTICATION_PWD = "authentication_state_pwd";
	public static final String PARAM_AUTHENTICATION_MSISDN = "authentication_state_msisdn";
	public static final String PARAM_STORAGE = "storage_param";
	public static final String PARAM_AUTHENTICATION_STATE = "authentication_state_param";

	/**
	 * Extras read from command intents by the start states of onFlow. INPUT_PARAM_LABEL and
	 * INPUT_PARAM_DEVICETYPE are also written by checkDeviceAgent into the intent it hands to
	 * STATE_FIRSTUSE_UPDATE_DEVICE_AGENT.
	 */
	public static final String INPUT_PARAM_AUTH_TOKEN = "service.userdirectory.param.authtoken";
	public static final String INPUT_PARAM_MSISDN = "service.userdirectory.param.msisdn";
	public static final String INPUT_PARAM_LOGIN = "service.userdirectory.param.login";
	public static final String INPUT_PARAM_PASSWORD = "service.userdirectory.param.password";
	public static final String INPUT_PARAM_LABEL = "service.userdirectory.param.label";
	public static final String INPUT_PARAM_DEVICETYPE = "service.userdirectory.param.devicetype";
	public static final String INPUT_PARAM_LASTNAME = "service.userdirectory.param.lastname";
	public static final String INPUT_PARAM_FIRSTNAME = "service.userdirectory.param.firstname";
	public static final String INPUT_PARAM_SMSCODE = "service.userdirectory.param.smscode";
	public static final String INPUT_PARAM_EMAIL = "service.userdirectory.param.email";
	public static final String INPUT_PARAM_PUSH_TOKEN = "service.userdirectory.param.pushtoken";
	public static final String INPUT_PARAM_HEADERS = "service.userdirectory.param.headers";	
	public static final String INPUT_PARAM_URL = "service.userdirectory.param.url";
	public static final String INPUT_PARAM_STORAGE_TYPE = "service.userdirectory.param.storagetype";

	//******** OUTPUT PARAMS *********
	public static final String OUTPUT_PARAM_STATE = "userdirectory_state";
	/**
	 * Extras of the api event built in sendStateBroadcast: the state that ended, the return code,
	 * an optional response string, the data-on-server and new-device flags, the device list and
	 * the storage.
	 */
	public static final String OUTPUT_PARAM_ERROR_CODE = "userdirectory_error_code";
	public static final String OUTPUT_PARAM_RESPONSE_VALUE = "userdirectory_reponsevalue";
	public static final String OUTPUT_PARAM_DATA_ON_SERVER = "userdirectory_data_on_server";
	public static final String OUTPUT_PARAM_NEW_DEVICE = "userdirectory_new_device";
	public static final String OUTPUT_PARAM_LIST_DEVICE = "userdirectory_list_device";
	public static final String OUTPUT_PARAM_LIST_REMOTE_ACCOUNTS = "userdirectory_list_remoteaccounts";
	public static final String OUTPUT_PARAM_STORAGE = "userdirectory_storage";
	
	//******** OUTPUT VALUE PARAMS *******
	public static final int RECEIVER_RESULT_CODE_AUTHENTICATION_STATE = 1;


	//code or status
	public static final int USER_CLASS_STATUS_UPGRADED = 1;
	public static final int USER_CLASS_STATUS_DOWNGRADED = 2;
	public static final int USER_CLASS_STATUS_UNCHANGED = 0;

	/**
	 * * User status code
	 */
	public static final int USER_STATUS_TYPE_ACTIVE = 1;
	/**
	 * Device agent status values; buildDeviceList takes the icon of the first agent with
	 * USER_STATUS_TYPE_ACTIVE as the current icon and the first agent with status 0 as the
	 * previous one.
	 */
	public static final int USER_STATUS_TYPE_TERMINATED = 3;

	/**
	 * Values of _userDirectoryInfos.syncStatus: createDeviceAgent stores
	 * SYNC_STATUS_TYPE_OTHER_DEVICE, which STATE_FIRSTUSE_END reports as a new device, while the
	 * device agent update path sets SYNC_STATUS_TYPE_SAME_DEVICE.
	 */
	public static final int SYNC_STATUS_TYPE_SAME_DEVICE = 0;
	public static final int SYNC_STATUS_TYPE_OTHER_DEVICE = 1;
	public static final int SYNC_STATUS_TYPE_NO_SYNC = 2;

	/**
	 * Preference keys live in the file named by PREFS_FILE_NAME. The service URL saved under
	 * PREFS_SERVICE_URL wins over the ServiceUrl configuration parameter in onCreate, and mylogout
	 * leaves it in place, so the next login reuses it.
	 */
	public static final String PREFS_SERVICE_URL = "prefsericerurl";
	public static final String PREFS_FILE_NAME = "userdirectorymanagerprefsfile";
	/**
	 * SMS_CODE_TEMPLATE marks where the code sits in the expected SMS text, and SEP_DATE separates
	 * the validation date prefix from the rest; onPushNotification splits incoming SMS bodies on
	 * both.
	 */
	public static final String SMS_CODE_TEMPLATE = "{0}";
	public static final String SEP_DATE = "::";

	/**
	 * Service parameter names read in onCreate; any parameter left empty keeps the field's default
	 * value.
	 */
	public static final String GETSUMMARY = "GetSummary";


	/**
	 * Root URL of the directory service, passed to the root and deployment requests; the
	 * set-authentication and create-account flows overwrite and persist it when their intent
	 * carries a URL.
	 */
	protected String _serviceUrl;	

	protected Context _context;
	/**
	 * Sends every server request; built in onCreate with the request manager share object and a
	 * response receiver that reports replies back into this manager.
	 */
	private UserDirectoryRequestHelper _helper;
	/**
	 * Non-null only while a silent SMS is awaited; interrupted by closeSmsSilentValidation, by
	 * STATE_LOGOUT_END and by onDestroy.
	 */
	protected TimeOutThread _timeoutThread = null;

	protected PhoneStateManager.PhoneStateShareObject _phoneStateShareObject = null;
	protected BatteryExManager.BatteryExShareObject _batteryShareObject = null;

	/**
	 * Persistent account record holding the authentication state, etag, device key and sync
	 * status. Loaded in onCreate, reloaded by createDeviceAgent and mylogout, and saved whenever
	 * the authentication or sync status changes.
	 */
	protected UserDirectoryInfos _userDirectoryInfos = null;

	protected CredentialsManager.CredentialsShareObject _credentialsShareObject = null;
	protected RequestManager$RequestManagerShareObject _requestManagerShareObject = null;

	protected PushNotificationManager.PushNotificationManagerShareObject _pushNotificationManagerShareObject = null;

	/**
	 * Inputs of the running flow, filled from command intents or from the credentials share object
	 * and nulled by mylogout; onCredentialsChanged compares _inputLogin and _inputAuthToken with
	 * incoming credentials to detect a sign-out.
	 */
	protected String _inputEmail = null;
	protected String _inputFirstName = null;
	protected String _inputLastName = null;
	protected String _inputLogin = null;
	protected String _inputPsw = null;
	protected String _inputMsisdn = null;
	protected String _inputAuthToken = null;
	protected String _newDeviceType = null;
	protected String _token;
	protected String _pushToken = null;
	/**
	 * Code extracted from the latest silent SMS; checkSilentSmsAndValidate keeps it while user
	 * provisioning is still running and nulls it once it has been used.
	 */
	private String _silentSmsCode;
	protected Map<String, String> _headers = null;
	protected UserStorage _storage;

	/**
	 * Text form of the data-on-server flag; STATE_FIRSTUSE_END converts it with Boolean.valueOf,
	 * so null or any text other than true, ignoring case, reports false.
	 */
	protected String _dataOnServer;
	protected String _urlUser = null;
	protected String _urlSummary = null;
	protected String _urlAccount = null;
	protected String _urlDeviceAgent = null;
	protected String _urlDmService = null;
	protected String _urlProfileUri = null;
	protected String _currentIconUrl = null;
	protected String _previousIconUrl = null;
	protected String _urlCommand = null;
	protected String _urlLocation = null;
	protected String _urlSMS = null;
	protected String _urlMMS = null;
	protected String _urlCallLog = null;
	protected String _urlFiler = null;
	protected String _fullUrlSMS = null;
	protected String _fullUrlMMS = null;
	protected String _fullUrlCallLog = null;
	protected String _syncUrl = null;
	protected String _fullUrlAlbumRoot = null;
	protected String _urlAddressBook = null;
	protected String _fullUrlAddressBookContacts = null;
	protected String _fullUrlAddressBookAggContacts = null;
	protected String _fullUrlAddressBookCombinedList = null;
	protected String _fullUrlAddressBookGroups = null;

	/**
	 * _deviceId is the device agent id taken from the server agent's URI and persisted under
	 * PREFS_DEVICE_ID; _currentdeviceId is the local device id cached by getCurrentDeviceId and is
	 * never persisted.
	 */
	protected String _deviceId = null;
	protected String _currentdeviceId = null;
	/**
	 * Package name of the app; with the current device id it selects this app's device agent from
	 * the local database in checkDeviceAgent and onPushNotification.
	 */
	protected String _appId = null;
	protected String _urlRhmService;

	/**
	 * Mirrors the credentials share object's validated flag; set in onCreate and in
	 * onValidationChanged.
	 */
	protected boolean _credentialsValidated = false;
	
	/**
	 * When true, the silent SMS machinery stays off: no MESSAGE_TEXT listener, no timer, no date
	 * prefix, and account creation reports success right after provisioning.
	 */
	protected boolean _useStandardPort = true;

	public static final String PREFS_DEVICE_ID = "prefdeviceid";
	public static final String PREFS_URL_USER = "prefurluser";
	public static final String PREFS_URL_SUMMARY = "prefurlsummary";
	public static final String PREFS_URL_CALL_LOG = "prefurlcalllog";
	public static final String PREFS_FULL_URL_CALL_LOG = "preffullurlcalllog";
	public static final String PREFS_URL_MMS = "prefurlmms";
	public static final String PREFS_FULL_URL_MMS = "preffullurlmms";
	public static final String PREFS_URL_SMS = "prefurlsms";
	public static final String PREFS_FULL_URL_SMS = "preffullurlsms";
	public static final String PREFS_URL_PROFILE_URI = "prefurlprofileuri";
	public static final String PREFS_URL_LOCATION = "prefurllocation";
	public static final String PREFS_URL_COMMAND = "prefurlcommand";
	public static final String PREFS_URL_ACCOUNT = "prefurlaccount";
	public static final String PREFS_URL_FILER = "prefurlfiler";
	public static final String PREFS_URL_DEVICEAGENT = "prefurldeviceagent";
	public static final String PREFS_URL_DMSERVICE = "prefurldmservice";
	public static final String PREFS_URL_SYNC_HISTORY = "prefurlsynchistory";
	public static final String PREFS_URL_PROFILE = "prefurlprofile";
	public static final String PREFS_URL_CREATE_USER = "prefurlcreateuser";
	public static final String PREFS_URL_FORGOT_PASSWORD = "prefurlforgotpassword";
	public static final String PREFS_FULL_URL_ALBUM_ROOT = "preffullurlalbumroot";
	public static final String PREFS_URL_SYNC = "prefurlsync";
	public static final String PREFS_URL_ADDRESSBOOK = "prefurladdressbook";
	public static final String PREFS_FULL_URL_ADDRESSBOOK_CONTACTS = "preffullurladdressbookcontacts";
	public static final String PREFS_FULL_URL_ADDRESSBOOK_AGG_CONTACTS = "preffullurladdressbookaggcontacts";
	public static final String PREFS_FULL_URL_ADDRESSBOOK_COMBINED_LIST = "preffullurladdressbookcombinedlist";
	public static final String PREFS_FULL_URL_ADDRESSBOOK_GROUPS = "preffullurladdressbookgroups";
	public static final String PREFS_SMS_DATE_VALIDATION = "smsdatavalidation";
	public static final String VERB_EVENT = "verb_event_user_directory";
	public static final String PARAM_VERB_EVENT = "user_directory_verb";

	/**
	 * _textSmsRegularExpressionBase holds the Text parameter; _textSmsRegularExpression is the
	 * validation date, then SEP_DATE, then that base, rebuilt by initSmsSilentValidation.
	 * onPushNotification matches it literally with indexOf, not as a regular expression.
	 */
	protected String _textSmsRegularExpression = null;
	protected String _textSmsRegularExpressionBase = null;

	// - fields to manage devices
	protected ArrayList<UserDirectoryDeviceAgent> _deviceList = null;
	protected SharedPreferencesManager _sharedPreferencesManager = null;

	/**
	 * Milliseconds before onTimeout ends a flow waiting for the silent SMS: 2 * 60 * 1000 gives
	 * 120000, and the SmsTimeout parameter replaces it.
	 */
	protected int _smsTimeout = 2 * 60 * 1000; // default value is 2min
	/**
	 * Timestamp sent with the SMS request and expected back as the prefix of the SMS; -1 means
	 * none is pending. Persisted so that an SMS arriving after a restart can still be matched.
	 */
	protected long _smsDateValidation = -1;

	/**
	 * Configuration switches: _bRhm adds the RHM data URL step to first use, _bGetSummary adds the
	 * summary steps and loads storage in onCreate, and _bPostDeviceInfo attaches battery and
	 * network details to device agent requests.
	 */
	protected boolean _bRhm = true;
	protected boolean _bGetSummary = true;
	protected boolean _bUriForService = false;
	protected boolean _bPostDeviceInfo = true;

	public static final String POSTDEVICEINFO = "PostDeviceInfo";
	public static final String RHM = "Rhm";
	public static final String TEXT = "Text";
	public static final String SMS_TIMEOUT = "SmsTimeout";
	public static final String URIFORSERVICE = "UriForService";
	public static final String USE_STANDARD_PORT = "UseStandardPort";
	public static final String SERVICE_URL = "ServiceUrl";

	public static final String USER_DIRECTORY_SHARE_OBJECT = "IUserShareObject";
	public static final String PUSHNOTIFICATION = "PushNotification";




	//Declare the lists
	protected Hashtable<String, ArrayList<IUserDirectoryListener>> _listeners;

	/**
	 * Created in onCreate and returned by getShareObject; this manager also calls it to look up
	 * the current device agent URL for updates and logout.
	 */
	protected UserDirectoryManager$UserDirectoryShareObject _userDirectoryShareObject;

	/**
	 * Declares the one database provider this component needs; the list is sized for that single
	 * entry.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public List getDatabaseComponents() {
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.logTag, TAG+"getDatabaseComponents");
		}

		ArrayList databaseComponent = new ArrayList (1);

		databaseComponent.add(new UserDirectoryProvider());

		return databaseComponent;
	}

	/**
	 * Order matters: preferences and the stored account record load first so the service URL and
	 * pending SMS date are known, listener lists exist before anything can call onResult, and the
	 * share objects are looked up before the helper is built around the request manager.
	 */
	@Override
	public void onCreate(IServiceManager serviceManager,
			ServiceParserConfig.TServiceParameters serviceParameters,
			Map<String, ShareObject> a_Params) {

		super.onCreate(serviceManager, serviceParameters, a_Params);
		if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onCreate " +this);}

		_context = serviceManager.getContext();
		_appId = _context.getPackageName();

		_currentFlowState = STATE_NONE;

		_sharedPreferencesManager = new SharedPreferencesManager(_context, PREFS_FILE_NAME );
		_userDirectoryInfos = UserDirectoryInfos.load(_context);

		// Preference first, configuration second: a URL saved by an earlier set-authentication or
		// create-account flow overrides the ServiceUrl parameter.
		_serviceUrl = _sharedPreferencesManager.getString(PREFS_SERVICE_URL, serviceParameters.get(SERVICE_URL));
		// Restores a pending SMS validation date, so an SMS arriving after a restart can still
		// pass the date check; -1 when none was saved.
		_smsDateValidation = _sharedPreferencesManager.getLong(PREFS_SMS_DATE_VALIDATION, -1);

		String a_strUseStandardPort = serviceParameters.get(USE_STANDARD_PORT);
		if (! TextUtils.isEmpty(a_strUseStandardPort)) 
		{
			// Boolean.parseBoolean yields true only for true ignoring case, so any other non-empty
			// value turns the flag off; the same holds for the flags parsed below.
			_useStandardPort = Boolean.parseBoolean(a_strUseStandardPort);
		}

		String a_strRhm = serviceParameters.get(RHM);
		if (! TextUtils.isEmpty(a_strRhm)) 
		{
			_bRhm = Boolean.parseBoolean(a_strRhm);
		}

		String a_strGetSummary = serviceParameters.get(GETSUMMARY);
		if (! TextUtils.isEmpty(a_strGetSummary)) 
		{
			_bGetSummary = Boolean.parseBoolean(a_strGetSummary);
		}

		String a_strUriForService = serviceParameters.get(URIFORSERVICE);
		if (! TextUtils.isEmpty(a_strUriForService)) 
		{
			_bUriForService = Boolean.parseBoolean(a_strUriForService);
		}

		String a_strPostDeviceInfo = serviceParameters.get(POSTDEVICEINFO);
		if (! TextUtils.isEmpty(a_strPostDeviceInfo)) 
		{
			_bPostDeviceInfo = Boolean.parseBoolean(a_strPostDeviceInfo);
		}

		String a_strText = serviceParameters.get(TEXT);
		if (! TextUtils.isEmpty(a_strText)) 
		{
			//Take sms text which have regular expression for code
			_textSmsRegularExpressionBase  = a_strText;
		}

		String a_strSmsTimeout = serviceParameters.get(SMS_TIMEOUT);
		if (! TextUtils.isEmpty(a_strSmsTimeout)) 
		{
			// Integer.parseInt throws NumberFormatException for non-numeric text, which would
			// abort onCreate before the listeners and helper exist.
			_smsTimeout = Integer.parseInt(a_strSmsTimeout);
		}

		// Create listener list
		if (LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"createListenersList");}
		// One list per command key; addListener ignores commands without a list, so only the ten
		// commands below can ever have listeners.
		_listeners = new Hashtable<String, ArrayList<IUserDirectoryListener>>();

		if(_listeners != null) {
			// Keys must match the strings getCommandName returns, since onResult looks listeners
			// up by that name.
			_listeners.put("service.user.command.login", new ArrayList<IUserDirectoryListener>());
			_listeners.put("service.user.command.finalizeaccount", new ArrayList<IUserDirectoryListener>());
			_listeners.put("service.user.command.forgotpassword", new ArrayList<IUserDirectoryListener>());
			_listeners.put("service.user.command.setauthentication", new ArrayList<IUserDirectoryListener>());
			_listeners.put("service.user.command.createaccount", new ArrayList<IUserDirectoryListener>());
			_listeners.put("service.user.command.logout", new ArrayList<IUserDirectoryListener>());
			_listeners.put("service.user.command.setdeviceid", new ArrayList<IUserDirectoryListener>());
			_listeners.put("service.user.command.profileupdate", new ArrayList<IUserDirectoryListener>());
			_listeners.put("service.user.command.profilecreate", new ArrayList<IUserDirectoryListener>());
			_listeners.put("service.user.command.statesetfirstuseend", new ArrayList<IUserDirectoryListener>());
		} else {
			android.util.Log.e(CoreConfig.logTag, TAG+"createListenersList: list of listener is null.");
		}

		// Create ShareObject
		_userDirectoryShareObject = new UserDirectoryManager$UserDirectoryShareObject(this, USER_DIRECTORY_SHARE_OBJECT, this);

		// Collaborators are found by name in the map of share objects; one that the service did
		// not register comes back null.
		_credentialsShareObject = (CredentialsManager.CredentialsShareObject) a_Params.get("CredentialsShareObject");
		_requestManagerShareObject  = (RequestManager$RequestManagerShareObject) a_Params.get("RequestShareObject");

		if (_credentialsShareObject != null) {
			_credentialsValidated = _credentialsShareObject.isValidated();
		}

		//set the default state of authentication at start of service 
		if (_userDirectoryInfos != null) {
			// Starting authentication state: stored and validated credentials give SUCCESS, stored
			// but unvalidated ones give FAILED, and no credentials give NONE.
			if (_credentialsShareObject.containsCredentials()) {	
				if (LOCAL_DEBUG) {Log.i(CoreConfig.logTag, TAG + "onCreate - Credentials in database");}
				if (_credentialsValidated) {
					if (LOCAL_DEBUG) {Log.i(CoreConfig.logTag, TAG + "onCreate - Existing User");}
					_userDirectoryInfos.authenticationState = UserDirectoryManager$AuthenticationState.SUCCESS;
				} else {
					if (LOCAL_DEBUG) {Log.i(CoreConfig.logTag, TAG + "onCreate - No Existing User");}
					_userDirectoryInfos.authenticationState = UserDirectoryManager$AuthenticationState.FAILED;
				}

			} else {
				if (LOCAL_DEBUG) {Log.i(CoreConfig.logTag, TAG + "onCreate - No Credentials");}
				_userDirectoryInfos.authenticationState = UserDirectoryManager$AuthenticationState.NONE;
			}
		}

		if (_credentialsShareObject != null) {
			_credentialsShareObject.registerListener(this);
		}

		if (_phoneStateShareObject != null) {
			_phoneStateShareObject.registerPhoneState(this);
		}

		boolean a_bPush = true;
		String a_strPushNotification = serviceParameters.get(PUSHNOTIFICATION);
		if (! TextUtils.isEmpty(a_strPushNotification)) 
		{
			a_bPush = Boolean.parseBoolean(a_strPushNotification);
		}
		if (a_bPush) {
			// The push share object is taken unless the PushNotification parameter is set to
			// something other than true; when skipped, no push listener is ever added and no token
			// is requested.
			_pushNotificationManagerShareObject = (PushNotificationManager.PushNotificationManagerShareObject) a_Params.get("PushNotificationManagerShareObject");		
		}	

		_phoneStateShareObject = (PhoneStateManager.PhoneStateShareObject) a_Params.get("PhoneStateShareObject");
		_batteryShareObject = (BatteryExManager.BatteryExShareObject) a_Params.get("BatteryExShareObject");

		// Replies to the helper's requests come back through this receiver, which holds a
		// reference to this manager.
		UserDirectoryManager$ResponseReceiver a_ResponseReceiver = new UserDirectoryManager$ResponseReceiver(this);

		_helper = new UserDirectoryRequestHelper(_context, _requestManagerShareObject, a_ResponseReceiver);
		
		// Load data from the device
		buildDeviceList();
		// Restores the persisted service URLs and device id; autologin depends on them to skip the
		// deployment request and reach the user URL.
		getUrls();
		if (_bGetSummary) {
			// Cached storage is loaded only when summaries are enabled; otherwise _storage stays
			// null here.
			_storage = UserDirectoryTools.getStorage(_context);
		}
	}

	/**
	 * Releases what onCreate acquired; afterwards _listeners is null, so addListener,
	 * removeListener and onResult do nothing, and getShareObject returns null.
	 */
	@Override
	public void onDestroy() {
		if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onDestroy");}

		// Unregister listener
		if (_credentialsShareObject != null) {
			_credentialsShareObject.unregisterListener(this);
			_credentialsShareObject = null;
		}

		if (_phoneStateShareObject != null) {
			_phoneStateShareObject.unregisterPhoneState(this);
			_phoneStateShareObject = null;
		}

		// Destroy listener list
		if (LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"destroyListenersList");}
		if(_listeners != null) {

			//loop for all keys
			Iterator it = _listeners.values().iterator();
			while (it.hasNext()) {

				ArrayList a_List = (ArrayList)it.next();

				if(a_List != null){

					Iterator<IUserDirectoryListener> a_Iterator = a_List.iterator();
					while (a_Iterator.hasNext()) {
						IUserDirectoryListener a_Listener = a_Iterator.next();
						if(a_Listener != null) {	
							if (LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"destroyListenersList: removing listener="+a_Listener);} 
							// Removing through the iterator keeps the walk over the list valid; a
							// direct list removal would throw ConcurrentModificationException.
							a_Iterator.remove();
						}
					}

				}
			}

			_listeners.clear();
			_listeners = null;
		}

		if(_timeoutThread != null){
			_timeoutThread.interrupt();
		}

		if(_helper != null){
			_helper.close();
			_helper = null;
		}

		// Clean
		_userDirectoryShareObject = null;
		_userDirectoryInfos = null;
		_credentialsShareObject = null;
		_pushNotificationManagerShareObject = null;
		_deviceList = null;
		_storage = null;
		_sharedPreferencesManager = null;
		_context = null;
		_batteryShareObject = null;
		_phoneStateShareObject = null;

	}

	/**
	 * Entry point for commands. The SMS timer is closed only when idle or for logout and storage
	 * retrieval, so a start command that is about to be rejected as busy leaves the running flow's
	 * SMS wait intact; onFlow then applies the target state's own busy check.
	 */
	private void restartFlow(int flow, Intent intent){

		if(_currentFlowState == STATE_NONE || flow == STATE_LOGOUT_START || flow == STATE_RETRIEVE_STORAGE)
			closeSmsSilentValidation();

		onFlow(flow, intent);
	}

	/**
	 * Runs one state. Each case records itself in _currentFlowState, then either sends one helper
	 * request and returns, leaving the next state to the reply, or calls onFlow again for a step
	 * that needs no server round trip. Flows end through sendFlowResult or sendFlowError, which
	 * return the machine to STATE_NONE except for code 10.
	 */
	protected final void onFlow(int state, Intent intent){

		switch(state){		


			/*********************
			 *   LOGIN FLOW      *
			 *********************/		

		case STATE_LOGIN_START:{

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_LOGIN_START");}

			//check if a flow is in progress
			if(_currentFlowState != STATE_NONE){

				Log.w(CoreConfig.logTag, TAG+"onFlow - can not start login flow because a flow is already in progress.");

				sendFlowError(STATE_LOGIN_START, 10, (String)null, (UserStorage) null);

				break;
			}

			_currentFlowState = STATE_LOGIN_START;

			// Starting values come from the credentials store; either an auth token or both login
			// and password are needed, so an empty token with login bob and an empty password ends
			// with code 12.
			if (_credentialsShareObject != null) {
				_inputLogin = _credentialsShareObject.getLogin();
				_inputPsw = _credentialsShareObject.getPassword();
				_inputMsisdn = _credentialsShareObject.getMsisdn();
				_inputAuthToken = _credentialsShareObject.getAuthToken();
			}
			if(TextUtils.isEmpty(_inputAuthToken) && (TextUtils.isEmpty(_inputLogin) || TextUtils.isEmpty(_inputPsw))){
				Log.e(CoreConfig.logTag, TAG+"onFlow - missing credentials for login flow.");
				sendFlowResult(_currentFlowState, 12, null);
			}else{						

				onFlow(STATE_LOGIN_CHECK_CREDENTIALS, null);
			}
			break;			
		}

		case STATE_LOGIN_CHECK_CREDENTIALS:{		

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_LOGIN_CHECK_CREDENTIALS");}

			_currentFlowState = STATE_LOGIN_CHECK_CREDENTIALS;						
			String login = null,
						password = null,
						msisdn = null,
						authToken = null;

			if (_credentialsShareObject != null) {
				login = _credentialsShareObject.getLogin();
				password = _credentialsShareObject.getPassword();
				msisdn = _credentialsShareObject.getMsisdn();
				authToken = _credentialsShareObject.getAuthToken();
			}
			// Checked again against the store, now reporting 401 when neither a token nor a full
			// login and password pair is present.
			if((TextUtils.isEmpty(authToken)) && (TextUtils.isEmpty(login) || TextUtils.isEmpty(password))){
				sendFlowResult(_currentFlowState, 401, null);
			}else{

				// Each stored value replaces the input only when it is non-empty and differs
				// ignoring case, so an input of bob is kept when the store holds Bob.
				if (!TextUtils.isEmpty(login))
					if (!login.equalsIgnoreCase(_inputLogin)) {
						_inputLogin = login;
					}

				if (!TextUtils.isEmpty(password))
					if (!password.equalsIgnoreCase(_inputPsw)) {
						_inputPsw = password;
					}

				if (!TextUtils.isEmpty(msisdn))
					if (!msisdn.equalsIgnoreCase(_inputMsisdn)) {
						_inputMsisdn = msisdn;
					}

				if (!TextUtils.isEmpty(authToken))
					if (!authToken.equalsIgnoreCase(_inputAuthToken)) {
						_inputAuthToken = authToken;
					}

				onFlow(STATE_LOGIN_CHECK_FIRSTUSE, null);
			}
			break;
		}

		case STATE_LOGIN_CHECK_FIRSTUSE:{			

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_LOGIN_CHECK_FIRSTUSE");}

			_currentFlowState = STATE_LOGIN_CHECK_FIRSTUSE;				

			// Credentials already validated by an earlier login take the shorter autologin path;
			// otherwise the full first-use sequence runs.
			if((_credentialsShareObject != null) && (_credentialsShareObject.isValidated())){
				onFlow(STATE_AUTOLOGIN_START, null);
			}else{
				onFlow(STATE_FIRSTUSE_START, null);
			}
			break;			
		}


		/*********************
		 *   FIRST USE FLOW  *
		 *********************/		

		case STATE_FIRSTUSE_START:{	

			// Set the push notification
			if(_pushNotificationManagerShareObject != null) {
				// With a non-standard port the validation code arrives as an SMS push, so the
				// listener is registered before any request that could trigger that SMS.
				if (!_useStandardPort) {
					_pushNotificationManagerShareObject.addListener(PushNotificationManager.PushNotificationCommand.MESSAGE_TEXT, this);
				}
			}

			if(CoreConfig.DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_FIRSTUSE_START");}

			_currentFlowState = STATE_FIRSTUSE_START;

			// Fetches the directory root with the gathered credentials; the flow waits here until
			// the reply picks the next state.
			_helper.getUserDirectoryRoot(_serviceUrl, _inputLogin, _inputPsw, _inputMsisdn, _inputAuthToken);

			break;			
		}

		case STATE_FIRSTUSE_GET_DEPLOYMENT:{		

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_FIRSTUSE_GET_DEPLOYMENT");}

			_currentFlowState = STATE_FIRSTUSE_GET_DEPLOYMENT;						

			// The deployment request uses only the service URL; the user information step follows
			// once its reply arrives.
			_helper.getDeployment(_serviceUrl);

			break;			
		}
		case STATE_FIRSTUSE_GET_USER_INFO:{		

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_FIRSTUSE_GET_USER_INFO");}

			_currentFlowState = STATE_FIRSTUSE_GET_USER_INFO;					

			String user_url = _urlUser;
			final String etag = _userDirectoryInfos.etag;
			if (LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"getUserInformation - Get the user information on server.");}
			// Needs a login or a token; a password or MSISDN alone does not count and ends the
			// flow with code 401.
			if((TextUtils.isEmpty(_inputLogin)) && (TextUtils.isEmpty(_inputAuthToken))){
				sendFlowResult(_currentFlowState, 401, null);
			} else{
				_helper.getUserInformation(_inputLogin, _inputPsw, _inputMsisdn,_inputAuthToken, user_url, etag);
			}
			break;			
		}
		case STATE_FIRSTUSE_GET_DEVICE_KEY:{			

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_FIRSTUSE_GET_DEVICE_KEY");}

			_currentFlowState = STATE_FIRSTUSE_GET_DEVICE_KEY;					

			getDeviceKey();

			break;			
		}
		case STATE_FIRSTUSE_GET_DEVICES_AGENTS:{			

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_FIRSTUSE_GET_DEVICES_AGENTS");}

			_currentFlowState = STATE_FIRSTUSE_GET_DEVICES_AGENTS;

			getDevicesAgents();

			break;			
		}
		case STATE_FIRSTUSE_CHECK_DEVICE_AGENT:{			

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_FIRSTUSE_CHECK_DEVICE_AGENT");}

			_currentFlowState = STATE_FIRSTUSE_CHECK_DEVICE_AGENT;

			checkDeviceAgent();

			break;			
		}				
		case STATE_FIRSTUSE_CREATE_DEVICE_AGENT:{		

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_FIRSTUSE_CREATE_DEVICE_AGENT");}

			_currentFlowState = STATE_FIRSTUSE_CREATE_DEVICE_AGENT;																

			// Forced validation and the MSISDN go together: both true when an MSISDN was given and
			// both false otherwise, so a device without a number is created without SMS
			// validation.
			createDeviceAgent(!TextUtils.isEmpty(_inputMsisdn), !TextUtils.isEmpty(_inputMsisdn), _urlDeviceAgent, null);

			break;			
		}				
		case STATE_FIRSTUSE_UPDATE_DEVICE_AGENT:{		

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_FIRSTUSE_UPDATE_DEVICE_AGENT");}

			_currentFlowState = STATE_FIRSTUSE_UPDATE_DEVICE_AGENT;

			// Reached from checkDeviceAgent with an intent that carries the device type only when
			// it differed from the server's, so _newDeviceType can be null here.
			if (intent != null) {

				_newDeviceType = intent.getStringExtra(INPUT_PARAM_DEVICETYPE);

				if(_userDirectoryInfos != null){
					// Marks the account as continuing on the same device, which STATE_FIRSTUSE_END
					// reads back as no new device.
					_userDirectoryInfos.syncStatus = SYNC_STATUS_TYPE_SAME_DEVICE;
				} else {
					if (CoreConfig.DEBUG) {Log.w(CoreConfig.logTag, TAG + "onResponseReceived - account is null");}
				}

				if (!TextUtils.isEmpty(_inputMsisdn))
					initSmsSilentValidation();

				// Device details come from the battery and phone state objects only when
				// _bPostDeviceInfo is on; otherwise -1, null, -1 and false are sent in their
				// place.
				_helper.updateDeviceAgentDetails(_userDirectoryShareObject.getServiceUrl(IUserShareObject.TypeService.DEVICE_CURRENT_DEVICE_AGENT_URL), _newDeviceType, _inputMsisdn, _pushToken, !TextUtils.isEmpty(_inputMsisdn) , _useStandardPort, _textSmsRegularExpression, null, 
						_bPostDeviceInfo?(int) _batteryShareObject.requestBatteryLevel():-1, 
						_bPostDeviceInfo?_phoneStateShareObject.getNetWorkType():null, 
						_bPostDeviceInfo?_phoneStateShareObject.getGsmSignalStrength():-1, 
						_bPostDeviceInfo?_phoneStateShareObject.getRoaming():false, 
						System.currentTimeMillis());

			} else {

				Log.e(CoreConfig.logTag, TAG+"onFlow - missing token for forgot password flow.");
				sendFlowResult(_currentFlowState, 12, null);
			}									

			break;			
		}				

		case STATE_FIRSTUSE_GET_SUMMARY:{		

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_FIRSTUSE_GET_SUMMARY");}

			_currentFlowState = STATE_FIRSTUSE_GET_SUMMARY;					

			// Summary request; the reply decides whether the flow continues to the RHM or profile
			// steps or ends.
			_helper.getSummary(_urlSummary);

			break;			
		}					
		case STATE_FIRSTUSE_GET_RHM_DATAS_URL:{		

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_FIRSTUSE_GET_RHM_DATAS_URL");}

			_currentFlowState = STATE_FIRSTUSE_GET_RHM_DATAS_URL;

			// Requests the RHM data URLs from the URL kept in _urlRhmService, which getUrls does
			// not restore from preferences.
			_helper.getRhmDatasUrl(_urlRhmService);

			break;			
		}		
		case STATE_FIRSTUSE_GET_PROFILE:{		

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_FIRSTUSE_GET_PROFILE");}

			_currentFlowState = STATE_FIRSTUSE_GET_PROFILE;

			_helper.getProfile(_urlProfileUri);

			break;			
		}		
		case STATE_FIRSTUSE_END:{	

			_currentFlowState = STATE_FIRSTUSE_END;

			// True when the stored sync status is SYNC_STATUS_TYPE_OTHER_DEVICE, the value
			// createDeviceAgent writes; the update path leaves it at SYNC_STATUS_TYPE_SAME_DEVICE,
			// which reports false.
			Boolean a_bNewDevice = _userDirectoryInfos.syncStatus == UserDirectoryManager.SYNC_STATUS_TYPE_OTHER_DEVICE;

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_FIRSTUSE_END - newDevice = " + a_bNewDevice);}

			// Finishing first resets the state to STATE_NONE, so the statesetfirstuseend listeners
			// notified next already see an idle manager and may start another flow.
			finishFlowWithState(_currentFlowState, 0, null, Boolean.valueOf(_dataOnServer), a_bNewDevice);

			onResult("service.user.command.statesetfirstuseend", 0, null);

			// Swaps push listeners: the SMS listener is no longer needed, and the token listener
			// is registered before initGcm is called so the token reaches onPushNotification.
			if(_pushNotificationManagerShareObject != null){

				_pushNotificationManagerShareObject.addListener(PushNotificationManager.PushNotificationCommand.SET_GCM_TOKEN, this);

				_pushNotificationManagerShareObject.removeListener(PushNotificationManager.PushNotificationCommand.MESSAGE_TEXT, this);

				_pushNotificationManagerShareObject.initGcm();
			}
			break;			
		}

		case STATE_FIRSTUSE_GET_FULL_DATA_URIS:{		

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_FIRSTUSE_GET_FULL_DATA_URIS");}

			_currentFlowState = STATE_FIRSTUSE_GET_FULL_DATA_URIS;							

			getFullDataUris();

			break;			
		}				

		/*********************
		 *   AUTO LOGIN FLOW      *
		 *********************/		

		case STATE_AUTOLOGIN_START:{	

			if(CoreConfig.DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_AUTOLOGIN_START");}

			// Set the push notification
			if(_pushNotificationManagerShareObject != null) {
				if (!_useStandardPort) {
					_pushNotificationManagerShareObject.addListener(PushNotificationManager.PushNotificationCommand.MESSAGE_TEXT, this);
				}
			}
			onFlow(STATE_AUTOLOGIN_GET_DEPLOYMENT, null);
			break;			
		}
		case STATE_AUTOLOGIN_GET_DEPLOYMENT:{


			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_AUTOLOGIN_GET_DEPLOYMENT");}

			_currentFlowState = STATE_AUTOLOGIN_GET_DEPLOYMENT;		

			// When a sync URL is already persisted the deployment request is skipped and the flow
			// goes straight to the user step.
			if (TextUtils.isEmpty(_syncUrl)) {
				_helper.getDeployment(_serviceUrl);
			} else {
				onFlow(STATE_AUTOLOGIN_GET_USER, null);
			}

			break;			
		}
		case STATE_AUTOLOGIN_GET_USER:{		

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_AUTOLOGIN_GET_USER");}

			_currentFlowState = STATE_AUTOLOGIN_GET_USER;

			// An empty user URL triggers a reload of the account record and the persisted URLs
			// before the request.
			if (TextUtils.isEmpty(_urlUser)) {
				_userDirectoryInfos = UserDirectoryInfos.load(_context);
				getUrls();
			}
			// Sent without credentials, unlike the first-use user request, but with the stored
			// etag.
			_helper.getUserInformation(null, null, null, null, _urlUser,_userDirectoryInfos.etag);

			break;			
		}
		case STATE_AUTOLOGIN_GET_DEVICES_AGENTS:{			

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_LOGIN_GET_DEVICES_AGENTS");}

			_currentFlowState = STATE_AUTOLOGIN_GET_DEVICES_AGENTS;

			getDevicesAgents();

			break;			
		}	
		case STATE_AUTOLOGIN_CHECK_DEVICE_AGENT:{			

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_LOGIN_CHECK_DEVICE_AGENT");}

			_currentFlowState = STATE_AUTOLOGIN_CHECK_DEVICE_AGENT;

			checkDeviceAgent();

			break;			
		}		
		case STATE_AUTOLOGIN_GET_SUMMARY:{			

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_AUTOLOGIN_GET_SUMMARY");}

			_currentFlowState = STATE_AUTOLOGIN_GET_SUMMARY;

			_helper.getSummary(_urlSummary);

			break;			
		}			
		case STATE_AUTOLOGIN_END:{		

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_AUTOLOGIN_END");}

			_currentFlowState = STATE_AUTOLOGIN_END;		

			sendFlowResult(_currentFlowState, 0, null);	

			if(_pushNotificationManagerShareObject != null){

				_pushNotificationManagerShareObject.addListener(PushNotificationManager.PushNotificationCommand.SET_GCM_TOKEN, this);

				_pushNotificationManagerShareObject.removeListener(PushNotificationManager.PushNotificationCommand.MESSAGE_TEXT, this);

				_pushNotificationManagerShareObject.initGcm();
			}


			break;			
		}		

		/*******************
		 *   FORGOT PASSWORD FLOW    *
		 *******************/		

		case STATE_FORGOT_PASSWORD_START:{				

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_FORGOT_PASSWORD_START");}

			//check if a flow is in progress
			if(_currentFlowState != STATE_NONE){

				Log.w(CoreConfig.logTag, TAG+"onFlow - can not start forgot password flow because a flow is already in progress.");

				sendFlowError(STATE_FORGOT_PASSWORD_START, 10, (String)null, (UserStorage) null);

				break;
			}

			_currentFlowState = STATE_FORGOT_PASSWORD_START;

			// Only the presence of an intent is checked; a missing email extra leaves _inputEmail
			// null and the flow still goes on to the deployment request.
			if (intent != null) {

				_inputEmail = intent.getStringExtra(INPUT_PARAM_EMAIL);
				onFlow(STATE_FORGOT_PASSWORD_GET_DEPLOYMENT, null);

			} else {

				Log.e(CoreConfig.logTag, TAG+"onFlow - missing email for forgot password flow.");
				sendFlowResult(_currentFlowState, 12, null);
			}
			break;			
		}

		case STATE_FORGOT_PASSWORD_GET_DEPLOYMENT:{		

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_FORGOT_PASSWORD_GET_DEPLOYMENT");}

			_currentFlowState = STATE_FORGOT_PASSWORD_GET_DEPLOYMENT;						

			_helper.getDeployment(_serviceUrl);

			break;			
		}

		case STATE_FORGOT_PASSWORD_REQUEST:{			

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_FORGOT_PASSWORD_REQUEST");}

			_currentFlowState = STATE_FORGOT_PASSWORD_REQUEST;						

			// Sends the forgotten password request for the email captured at the start of the
			// flow.
			_helper.forgotPassword(_inputEmail);

			break;			
		}

		case STATE_FORGOT_PASSWORD_END:{			

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_FORGOT_PASSWORD_END");}

			_currentFlowState = STATE_FORGOT_PASSWORD_END;						

			sendFlowResult(_currentFlowState, 0, null);

			break;			
		}				

		/*********************
		 *   SET AUTHENTICATION FLOW       *
		 *********************/		

		case STATE_SET_AUTHENTICATION_START:{				

			if(CoreConfig.DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_SET_AUTHENTICATION_START");}

			//check if a flow is in progress
			if(_currentFlowState != STATE_NONE){

				Log.w(CoreConfig.logTag, TAG+"onFlow - can not start set authentication flow because a flow is already in progress.");

				sendFlowError(STATE_SET_AUTHENTICATION_START, 10, (String)null, (UserStorage) null);

				break;
			}

			_currentFlowState = STATE_SET_AUTHENTICATION_START;

			if (intent != null) {

				// Stores the intent's credentials, push token and headers; no server call is made,
				// and the flow reports code 0 even when the credentials object is missing.
				if(_credentialsShareObject != null){	

					_inputLogin = intent.getStringExtra(INPUT_PARAM_LOGIN);
					_inputPsw =  intent.getStringExtra(INPUT_PARAM_PASSWORD);
					_inputMsisdn =  intent.getStringExtra(INPUT_PARAM_MSISDN);
					_inputAuthToken =  intent.getStringExtra(INPUT_PARAM_AUTH_TOKEN);
					_pushToken = intent.getStringExtra(INPUT_PARAM_PUSH_TOKEN);
					_headers = (Map<String, String>)intent.getSerializableExtra(INPUT_PARAM_HEADERS);

					//update serviceUrl
					String url = intent.getStringExtra(INPUT_PARAM_URL);
					// A URL in the intent replaces the service URL and is committed at once, so it
					// also outlives a restart.
					if(!TextUtils.isEmpty(url)) {
						_serviceUrl = intent.getStringExtra(INPUT_PARAM_URL);
						_sharedPreferencesManager.putString(PREFS_SERVICE_URL, _serviceUrl);
						_sharedPreferencesManager.commit();
					}

					_credentialsShareObject.setCredentials(_inputLogin, _inputPsw, _inputMsisdn, _inputAuthToken);
					if(CoreConfig.DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_SET_AUTHENTICATION_START _inputLogin "  +_inputLogin + "_inputAuthToken " + (TextUtils.isEmpty(_inputAuthToken) ? "none" : "***"));}
					// Without a token the stored credentials are marked unvalidated, so the next
					// login runs the first-use path; with a token the validated flag is left as it
					// was.
					if (TextUtils.isEmpty(_credentialsShareObject.getAuthToken())) {
						if(CoreConfig.DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_SET_AUTHENTICATION_START setValidated credentials to false");}
						_credentialsShareObject.setValidated(false);
					}

					if(_requestManagerShareObject != null){
						// The intent's header map, null included, replaces the request manager's
						// extra headers; mylogout later clears them the same way.
						_requestManagerShareObject.setHeaders(_headers);
					}
				} else{
					Log.e(CoreConfig.logTag, TAG+"onFlow - missing _credentialsShareObject for set authentication flow.");
				}
				sendFlowResult(_currentFlowState, 0, null);				

			} else {

				Log.e(CoreConfig.logTag, TAG+"onFlow - missing credentials for set authentication flow.");
				sendFlowResult(_currentFlowState, 12, null);
			}									

			break;			
		}






		/*********************
		 *   CREATE ACCOUNT FLOW  *
		 *********************/		

		case STATE_CREATE_ACCOUNT_START:{	


			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_CREATE_ACCOUNT_START");}

			// Set the push notification
			if(_pushNotificationManagerShareObject != null) {
				if (!_useStandardPort) {
					_pushNotificationManagerShareObject.addListener(PushNotificationManager.PushNotificationCommand.MESSAGE_TEXT, this);
				}
			}

			//check if a flow is in progress
			if(_currentFlowState != STATE_NONE){

				Log.w(CoreConfig.logTag, TAG+"onFlow - can not start create account flow because a flow is already in progress.");

				sendFlowError(STATE_CREATE_ACCOUNT_START, 10, (String)null, (UserStorage) null);

				break;
			}

			_currentFlowState = STATE_CREATE_ACCOUNT_START;

			if (intent != null) {

				_inputEmail  = intent.getStringExtra(INPUT_PARAM_EMAIL);
				_inputFirstName = intent.getStringExtra(INPUT_PARAM_FIRSTNAME);
				_inputLastName = intent.getStringExtra(INPUT_PARAM_LASTNAME);
				_inputLogin  = intent.getStringExtra(INPUT_PARAM_LOGIN);
				_inputPsw =  intent.getStringExtra(INPUT_PARAM_PASSWORD);
				_inputMsisdn =  intent.getStringExtra(INPUT_PARAM_MSISDN);
				_pushToken =  intent.getStringExtra(INPUT_PARAM_PUSH_TOKEN);

				//update serviceUrl
				String url = intent.getStringExtra(INPUT_PARAM_URL);
				if(!TextUtils.isEmpty(url)) {
					_serviceUrl = intent.getStringExtra(INPUT_PARAM_URL);
					_sharedPreferencesManager.putString(PREFS_SERVICE_URL, _serviceUrl);
					_sharedPreferencesManager.commit();
				}

				// Only the deployment request is sent here; provisioning follows once its reply
				// arrives. createaccount listeners hear code 0 as soon as the request is sent,
				// before any server answer.
				_helper.getDeployment(_serviceUrl);

				onResult("service.user.command.createaccount", 0, null);

			} else {

				Log.e(CoreConfig.logTag, TAG+"onFlow - missing credentials for firstuse flow.");
				sendFlowResult(_currentFlowState, 12, null);
			}									

			break;			
		}

		case STATE_CREATE_ACCOUNT_USERPROVISIONNING:{		

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_CREATE_ACCOUNT_USERPROVISIONNING");}

			_currentFlowState = STATE_CREATE_ACCOUNT_USERPROVISIONNING;

			// Timer and date prefix are set before provisioning because _textSmsRegularExpression
			// goes out with the request.
			initSmsSilentValidation();

			// Provisioning uses the inputs taken from the create-account intent, including the
			// MSISDN that receives the SMS.
			_helper.userProvisionning(_inputLogin, _inputPsw, _inputEmail, _inputFirstName, _inputLastName, _inputMsisdn, _useStandardPort, _textSmsRegularExpression);

			break;			
		}						
		case STATE_CREATE_ACCOUNT_END:{	

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_CREATE_ACCOUNT_END");}

			_currentFlowState = STATE_CREATE_ACCOUNT_END;

			// With the standard port the flow ends here; otherwise checkSilentSmsAndValidate
			// either finalizes with an SMS already received during provisioning or returns and
			// leaves the flow waiting.
			if (_useStandardPort) {
				sendFlowResult(_currentFlowState, 0, null);			
			} else {
				checkSilentSmsAndValidate();
			}
			break;
		}	

		/*************************
		 *   REQUEST SMS CODE FLOW  *
		 *************************/		

		case STATE_REQUEST_SMS_CODE_START:{	


			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_REQUEST_SMS_CODE_START");}

			//check if a flow is in progress
			if(_currentFlowState != STATE_NONE){

				Log.w(CoreConfig.logTag, TAG+"onFlow - can not start create account flow because a flow is already in progress.");

				sendFlowError(STATE_REQUEST_SMS_CODE_START, 10, (String)null, (UserStorage) null);

				break;
			}

			_currentFlowState = STATE_REQUEST_SMS_CODE_START;

			if (intent != null) {

				// Only the presence of an intent is checked; its extras are not read, so
				// provisioning later uses the inputs left by earlier flows.
				_helper.getDeployment(_serviceUrl);

			} else {

				Log.e(CoreConfig.logTag, TAG+"onFlow - missing credentials for firstuse flow.");
				sendFlowResult(_currentFlowState, 12, null);
			}									

			break;			
		}

		case STATE_REQUEST_SMS_CODE_USERPROVISIONNING:{		

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_REQUEST_SMS_CODE_USERPROVISIONNING");}

			_currentFlowState = STATE_REQUEST_SMS_CODE_USERPROVISIONNING;

			// No initSmsSilentValidation runs in this flow, so _textSmsRegularExpression keeps
			// whatever value it last had.
			_helper.userProvisionning(_inputLogin, _inputPsw, _inputEmail, _inputFirstName, _inputLastName, _inputMsisdn, _useStandardPort, _textSmsRegularExpression);
			break;			
		}						
		case STATE_REQUEST_SMS_CODE_END:{	

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_REQUEST_SMS_CODE_END");}

			_currentFlowState = STATE_REQUEST_SMS_CODE_END;

			sendFlowResult(_currentFlowState, 0, null);

			break;
		}

		/*********************
		 *   FINALIZE ACCOUNT FLOW  *
		 *********************/		

		case STATE_FINALIZE_ACCOUNT_START:{	


			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_FINALIZE_ACCOUNT_START");}

			//check if a flow is in progress
			if(_currentFlowState != STATE_NONE){

				Log.w(CoreConfig.logTag, TAG+"onFlow - can not start finalize account flow because a flow is already in progress.");

				sendFlowError(STATE_FINALIZE_ACCOUNT_START, 10, (String)null, (UserStorage) null);

				break;
			}

			_currentFlowState = STATE_FINALIZE_ACCOUNT_START;

			// The SMS code comes from the command intent; validateSmsCode ends the flow with code
			// 12 when it is empty or missing.
			String smsCode = intent.getStringExtra(INPUT_PARAM_SMSCODE);
			validateSmsCode(smsCode);				

			break;			
		}
		case STATE_FINALIZE_ACCOUNT_LOGIN:{		

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_FINALIZE_ACCOUNT_LOGIN");}

			_currentFlowState = STATE_FINALIZE_ACCOUNT_LOGIN;

			// Fetches user information without credentials, as autologin does, using the stored
			// etag.
			_helper.getUserInformation(null, null, null, null, _urlUser,_userDirectoryInfos.etag);

			break;			
		}
		case STATE_FINALIZE_ACCOUNT_GET_DEVICE_KEY:{			

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_FINALIZE_ACCOUNT_GET_DEVICE_KEY");}

			_currentFlowState = STATE_FINALIZE_ACCOUNT_GET_DEVICE_KEY;

			getDeviceKey();

			break;			
		}				
		case STATE_FINALIZE_ACCOUNT_CREATE_DEVICE_AGENT:{			

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_FINALIZE_ACCOUNT_CREATE_DEVICE_AGENT");}

			_currentFlowState = STATE_FINALIZE_ACCOUNT_CREATE_DEVICE_AGENT;

			// Sent with the MSISDN and without forced validation, so no SMS timer starts and no
			// new SMS is requested.
			createDeviceAgent(false, true,  _urlDeviceAgent, null);

			break;			
		}				
		case STATE_FINALIZE_ACCOUNT_GET_RHM_DATAS_URL:{		

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_FINALIZE_ACCOUNT_GET_RHM_DATAS_URL");}

			_currentFlowState = STATE_FINALIZE_ACCOUNT_GET_RHM_DATAS_URL;

			_helper.getRhmDatasUrl(_urlRhmService);

			break;			
		}						

		case STATE_FINALIZE_ACCOUNT_END:{	

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_FINALIZE_ACCOUNT_END");}

			_currentFlowState = STATE_FINALIZE_ACCOUNT_END;

			// Push listeners are swapped and the token requested before the result goes out, as at
			// the end of first use.
			if(_pushNotificationManagerShareObject != null){

				_pushNotificationManagerShareObject.addListener(PushNotificationManager.PushNotificationCommand.SET_GCM_TOKEN, this);

				_pushNotificationManagerShareObject.removeListener(PushNotificationManager.PushNotificationCommand.MESSAGE_TEXT, this);

				_pushNotificationManagerShareObject.initGcm();
			}

			sendFlowResult(_currentFlowState, 0, null);	

			// Profile creation listeners receive the profile URI as their response, then the
			// first-use-end listeners are told.
			onResult("service.user.command.profilecreate", 0, _urlProfileUri);
			onResult("service.user.command.statesetfirstuseend", 0, null);

			break;			
		}
		case STATE_FINALIZE_ACCOUNT_GET_FULL_DATA_URIS:{		

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_FINALIZE_ACCOUNT_GET_FULL_DATA_URIS");}

			_currentFlowState = STATE_FINALIZE_ACCOUNT_GET_FULL_DATA_URIS;							

			getFullDataUris();

			break;			
		}				

		/*********************
		 *   LOGOUT FLOW      *
		 *********************/		

		case STATE_LOGOUT_START:{	

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_LOGOUT_START");}

			//check if a flow is in progress
			if(_currentFlowState != STATE_NONE){

				Log.w(CoreConfig.logTag, TAG+"onFlow - forcing logout flow because another flow was already in progress.");
			}

			// With a known current device agent URL, the push token is first cleared on the server
			// by sending an empty token, and the end state follows the reply; without one, logout
			// ends locally at once.
			String url = _userDirectoryShareObject.getServiceUrl(IUserShareObject.TypeService.DEVICE_CURRENT_DEVICE_AGENT_URL);

			if (!TextUtils.isEmpty(url)) {

				_currentFlowState = STATE_LOGOUT_START;

				_pushToken = null;
				_helper.updateDeviceAgent(url, "");
				break;
			} 
			onFlow(STATE_LOGOUT_END, intent);

			break;			
		}
		case STATE_LOGOUT_END:{	

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_LOGOUT_END");}

			//check if a flow is in progress
			if(_currentFlowState != STATE_NONE){

				Log.w(CoreConfig.logTag, TAG+"onFlow - forcing logout flow because another flow was already in progress.");
			}

			_currentFlowState = STATE_LOGOUT_END;

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"mylogout");}

			mylogout();

			if(_timeoutThread != null){
				_timeoutThread.interrupt();			
			}

			if(_pushNotificationManagerShareObject != null){
				_pushNotificationManagerShareObject.removeListener(PushNotificationManager.PushNotificationCommand.MESSAGE_TEXT, this);
			}

			// Credentials are cleared while the state is still STATE_LOGOUT_END, so a credentials
			// callback arriving now does not repeat mylogout, which onCredentialsChanged only runs
			// when idle.
			if (_credentialsShareObject != null) {
				_credentialsShareObject.clearCredentials();
			}

			if (_requestManagerShareObject != null) {
				_requestManagerShareObject.resetAuthenticatorCookie();
			}

			//Clean storage
			_storage = UserDirectoryTools.cleanStorage(_context);

			sendFlowResult(_currentFlowState, 0, null);

			// sendFlowResult already reset the state; this assignment keeps it idle.
			_currentFlowState = STATE_NONE;

			break;			
		}


		/*************************
		 *     RETRIEVE STORAGE  *
		 *************************/	
		
		case STATE_RETRIEVE_STORAGE:{		

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_RETRIEVE_STORAGE");}

			// Runs without a busy check, replacing whatever state was current until the summary
			// reply arrives.
			_currentFlowState = STATE_RETRIEVE_STORAGE;					

			_helper.getSummary(_urlSummary);

			break;			
		}					

		/*********************
		 *   UPDATE TOKEN      *
		 *********************/		

		case STATE_SET_PUSH_TOKEN:{		

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onFlow - state=STATE_SET_PUSH_TOKEN");}

			//check if a flow is in progress
			if(_currentFlowState != STATE_NONE){

				Log.w(CoreConfig.logTag, TAG+"onFlow - can not start set gcm token flow because a flow is already in progress.");

				sendFlowError(STATE_SET_PUSH_TOKEN, 10, (String)null, (UserStorage) null);

				break;
			}

			_currentFlowState = STATE_SET_PUSH_TOKEN;

			if (intent != null) {

				// The token is sent as given, empty or null included.
				_pushToken = intent.getStringExtra(INPUT_PARAM_PUSH_TOKEN);					

				_helper.updateDeviceAgent(_userDirectoryShareObject.getServiceUrl(IUserShareObject.TypeService.DEVICE_CURRENT_DEVICE_AGENT_URL), _pushToken);

			} else {

				Log.e(CoreConfig.logTag, TAG+"onFlow - missing token for forgot password flow.");
				sendFlowResult(_currentFlowState, 12, null);
			}									

			break;			
		}				

	}

	}

	/******Timeout management to silent SMS Flow********************/	
	/*******************************************************************/	
	private void initSmsSilentValidation() {

		// Does nothing with the standard port. Otherwise a running timer is replaced and the
		// current time becomes the validation date: with a date of 12345 and a Text parameter of
		// Code {0}, the expected SMS text becomes 12345::Code {0}.
		if(!_useStandardPort){
			if (LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG + "initSMSSilentValidation");}

			//Close the previous validation if any
			if(_timeoutThread != null){
				closeSmsSilentValidation();
			}

			//Start the timeout thread waiting for the validation SMS
			_timeoutThread = new TimeOutThread(_smsTimeout, this);
			_timeoutThread.start();

			//date sent with the request and expected back in the SMS
			_smsDateValidation = System.currentTimeMillis();
			// Committed at once because onCreate reads this key back, so a restart during the wait
			// still lets the SMS match.
			_sharedPreferencesManager.putLong(PREFS_SMS_DATE_VALIDATION, _smsDateValidation);
			_sharedPreferencesManager.commit();

			_textSmsRegularExpression = _smsDateValidation + SEP_DATE + _textSmsRegularExpressionBase;
		}
	}

	/**
	 * With the standard port no timer is ever started, so there is nothing to close; otherwise the
	 * reference is dropped so initSmsSilentValidation starts fresh.
	 */
	private void closeSmsSilentValidation() {

		if(!_useStandardPort){
			if (LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG + "closeSMSSilentValidation");}

			if(_timeoutThread != null){
				_timeoutThread.interrupt();
			}
			_timeoutThread = null;
		}		
	}

	/**
	 * Sends the code with _token and the locale MCC and time zone from the phone state object; an
	 * empty or null code ends the flow with code 12.
	 */
	private void validateSmsCode(
			String a_SmsCode) {

		if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"validateSmsCode - a_SmsCode=" + a_SmsCode);}

		if(!TextUtils.isEmpty(a_SmsCode)){

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"validateSmsCode - state=STATE_FINALIZE_ACCOUNT_START: smscode="+a_SmsCode+" token="+_token);}

			_helper.finalizeAccount(a_SmsCode, _token, _phoneStateShareObject.getLocaleMcc(), _phoneStateShareObject.getTimeZone());

		} else{

			Log.e(CoreConfig.logTag, TAG+"validateSmsCode - missing sms code for finalize account flow.");
			sendFlowResult(_currentFlowState, 12, null);
		}
	}

	/**
	 * 
	 * @param a_bForceValidation
	 * @param a_bWithMsisdn
	 * @param a_URL
	 * @param a_SMSCode : not null need to validate the msisdn on this line
	 */
	private void createDeviceAgent(boolean a_bForceValidation, boolean a_bWithMsisdn, String a_URL, String a_SMSCode){

		if (LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG + "createDeviceAgent a_bForceValidation:" + a_bForceValidation);}						

		if(_userDirectoryInfos != null){
			// Reloads before writing so the saved record keeps its stored fields with only the
			// sync status changed; that status makes STATE_FIRSTUSE_END report a new device.
			_userDirectoryInfos = UserDirectoryInfos.load(_context);
			_userDirectoryInfos.syncStatus = UserDirectoryManager.SYNC_STATUS_TYPE_OTHER_DEVICE;
			_userDirectoryInfos.save(_context);
		} else {
			if (CoreConfig.DEBUG) {Log.w(CoreConfig.logTag, TAG + "createDeviceAgent - account is null");}
		}

		String deviceKey = null;
		String msisdn = null;
		if (_userDirectoryInfos != null){
			deviceKey = _userDirectoryInfos.deviceKey;
			// The MSISDN entered in the flow wins and the stored one is the fallback; none is sent
			// when a_bWithMsisdn is false or the credentials object is missing.
			if (a_bWithMsisdn) {
				if (_credentialsShareObject != null)
					msisdn = TextUtils.isEmpty(_inputMsisdn) ? _credentialsShareObject.getMsisdn() : _inputMsisdn;
			}
		}

		// Must precede the request because the refreshed _textSmsRegularExpression is one of its
		// arguments.
		if(a_bForceValidation)
			initSmsSilentValidation();

		// Device details follow the same _bPostDeviceInfo rule as the update requests; a_SMSCode
		// is non-null only when checkSilentSmsAndValidate recreates the agent with a received
		// code.
		_helper.createDeviceAgent(a_URL, deviceKey, msisdn, a_bForceValidation, _useStandardPort, _textSmsRegularExpression, a_SMSCode, 
				_bPostDeviceInfo?(int) _batteryShareObject.requestBatteryLevel():-1, 
						_bPostDeviceInfo?_phoneStateShareObject.getNetWorkType():null,  
								_bPostDeviceInfo?_phoneStateShareObject.getGsmSignalStrength():-1, 
										_bPostDeviceInfo?_phoneStateShareObject.getRoaming():false, 
												System.currentTimeMillis());
	}

	private void getDeviceKey(){

		if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"getDeviceKey - Get devicekey from server.");}

		_helper.getDeviceKey(_urlDmService);
	}

	private void getDevicesAgents(){

		if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"getDevicesAgents - Get all deviceagents from server.");}

		_helper.getDeviceAgents(_urlDeviceAgent);
	}

	private void checkDeviceAgent(){

		if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"checkDeviceAgent - Verify if the current device has a deviceagent on server.");}

		if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"checkDeviceAgent - deviceId="+getCurrentDeviceId()+" AppId="+_appId);}

		// Looks up the agent for this device id and package in the local database; its presence
		// decides every branch below.
		UserDirectoryDeviceAgent deviceAgent = UserDirectoryTools.getDeviceAgent(_context, getCurrentDeviceId(), _appId);

		if(deviceAgent != null){

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"checkDeviceAgent - Current device is declared on server.");}

			String deviceId = UserDirectoryTools.extractDeviceAgentId(deviceAgent.deviceAgentUri);
			// Only a changed id is persisted, which also notifies the setdeviceid listeners.
			if (!TextUtils.equals(deviceId, _deviceId))
				setDeviceId(deviceId);

			if(_currentFlowState == STATE_FIRSTUSE_CHECK_DEVICE_AGENT){

				if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"checkDeviceAgentFields - Comparing current device information with information get from server.");}

				String currentLabel = DeviceTools.getDeviceLabel();
				if (_userDirectoryInfos != null) {
					String currentDeviceType = _userDirectoryInfos.deviceKey;
					// A null current label or device key counts as different and leads to an
					// update rather than continuing.
					boolean isLabelEquals = currentLabel != null && currentLabel.equalsIgnoreCase(deviceAgent.label);
					boolean isDeviceTypeEquals = currentDeviceType != null && currentDeviceType.equalsIgnoreCase(deviceAgent.deviceType);

					if(LOCAL_DEBUG) {Log.v(CoreConfig.logTag, TAG+"checkDeviceAgentFields - Comparing Label: current="+currentLabel +" / in deviceagent="+deviceAgent.label);}
					if(LOCAL_DEBUG) {Log.v(CoreConfig.logTag, TAG+"checkDeviceAgentFields - Comparing DeviceType: current="+currentDeviceType +" / in deviceagent="+deviceAgent.deviceType);}
					// Label and device type must both match ignoring case: label Phone against
					// phone with equal types continues the first use, while a differing type puts
					// only the type into the update intent.
					if(isLabelEquals && isDeviceTypeEquals){
						if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"checkDeviceAgentFields - No difference.");}

						continueFirstUseFlow();

					} else {

						if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"checkDeviceAgentFields - Differences detected: Sending difference on server...");}

						Intent updateIntent = new Intent();

						if(!isLabelEquals){
							updateIntent.putExtra(INPUT_PARAM_LABEL, currentLabel);
						}
						if(!isDeviceTypeEquals){
							updateIntent.putExtra(INPUT_PARAM_DEVICETYPE, currentDeviceType);
						}
						onFlow(STATE_FIRSTUSE_UPDATE_DEVICE_AGENT, updateIntent);
					}

				} else {
					Log.e(CoreConfig.logTag, TAG+"checkDeviceAgentFields - VoxAccount is null");
					sendFlowResult(_currentFlowState, 10, null);
				}

			} else if(_currentFlowState == STATE_AUTOLOGIN_CHECK_DEVICE_AGENT){
				// Autologin does not compare fields: a known agent is enough, and the flow goes on
				// to the summary or straight to the end.
				if (_bGetSummary)
					onFlow(STATE_AUTOLOGIN_GET_SUMMARY, null);
				else
					onFlow(STATE_AUTOLOGIN_END, null);
			}

		} else{

			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"checkDeviceAgent - Current device not declared on server. Creating his deviceagent...");}

			if(_currentFlowState == STATE_FIRSTUSE_CHECK_DEVICE_AGENT){
				onFlow(STATE_FIRSTUSE_CREATE_DEVICE_AGENT, null);
			} else if(_currentFlowState == STATE_AUTOLOGIN_CHECK_DEVICE_AGENT){
				// In autologin a missing agent ends the flow with code 40000013 instead of
				// creating one.
				sendFlowResult(STATE_AUTOLOGIN_CHECK_DEVICE_AGENT, 40000013, null);			
			}
		}
	}

	private void getFullDataUris(){

		if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"getFullDataUris - Get full data uris of services.");}

		// _helper is null after onDestroy, in which case no request is sent and the flow stays in
		// its state.
		if (_helper != null) {
			_helper.getFullDataUris(_serviceUrl, _urlSMS, _urlMMS, _urlCallLog, _urlFiler, _urlAddressBook);
		}
	}

	/******************** SEND NOTIFICATION FUNCTION ***************************/
	/**************************************************************************/

	protected final void sendFlowError(int a_State, int a_iReturnCode, String a_sResponse, UserStorage a_Storage) {

		// a flow already in progress: only the new request is rejected
		if(a_iReturnCode != 10)
			_currentFlowState = STATE_NONE;

		// Unlike sendFlowResult, which always attaches the cached _storage, this sends the storage
		// passed in, null in every call from onFlow, and no data-on-server or new-device flag.
		sendStateBroadcast(a_State, a_iReturnCode, a_sResponse, a_Storage, null, null);
	}

	/**
	 * Common reporting path: updates the stored authentication state for login and finalize
	 * results, broadcasts the send_api_event intent, then notifies the listeners of the state's
	 * command. It never changes _currentFlowState; callers reset it first.
	 */
	private void sendStateBroadcast(
			int a_State,
			int a_iReturnCode,
			String a_sResponse, 
			UserStorage a_Storage, 
			Boolean a_bDataOnServer, 
			Boolean a_bNewDevice) {

		if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"sendError state="+a_State+" retcode="+ a_iReturnCode);}

		boolean a_bSendParamAuthtentication = true;
		//update database
		String a_Command = getCommandName(a_State);
		if(!TextUtils.isEmpty(a_Command) && (_userDirectoryInfos != null)){

			UserDirectoryManager$AuthenticationState a_OldAuthenticationState = _userDirectoryInfos.authenticationState;
			
			// Reference comparison works because getCommandName returns these same string
			// literals, which Java interns; building the command name any other way would make
			// both tests fail.
			if(a_Command == "service.user.command.login" || a_Command == "service.user.command.finalizeaccount"){

				// Code 0 sets SUCCESS and validates the credentials; 34, 401 and 403 set FAILED
				// and invalidate them; any other code leaves the state unchanged.
				if(a_iReturnCode == 0){
					_userDirectoryInfos.authenticationState = UserDirectoryManager$AuthenticationState.SUCCESS;
					if (_credentialsShareObject != null)
						_credentialsShareObject.setValidated(true);
				} else if((a_iReturnCode == 34) || (a_iReturnCode == 401) || (a_iReturnCode == 403)){
					_userDirectoryInfos.authenticationState = UserDirectoryManager$AuthenticationState.FAILED;
					if (_credentialsShareObject != null) {
						_credentialsShareObject.setValidated(false);	
					}
				}

				// The record is saved and user parameters broadcast only on a change: FAILED
				// followed by code 0 saves and broadcasts, SUCCESS followed by code 0 does
				// neither.
				a_bSendParamAuthtentication = (a_OldAuthenticationState != _userDirectoryInfos.authenticationState);

				if(a_bSendParamAuthtentication){
					_userDirectoryInfos.save(_context);
					sendUserParameters();
				}

			}
		}

		Intent i = new Intent();
		i.putExtra(OUTPUT_PARAM_STATE,	a_State);			
		i.putExtra(OUTPUT_PARAM_ERROR_CODE,	a_iReturnCode);			
		i.putExtra(OUTPUT_PARAM_RESPONSE_VALUE,	a_sResponse);			
		i.putExtra(OUTPUT_PARAM_DATA_ON_SERVER, a_bDataOnServer);
		i.putExtra(OUTPUT_PARAM_NEW_DEVICE, a_bNewDevice);
		if(a_Storage != null) {
			if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"sendError - add storage in broadcast");}

			i.putExtra(OUTPUT_PARAM_STORAGE,	a_Storage);		
		}

		// The device list goes out only when it has entries.
		if (_deviceList != null && _deviceList.size() > 0)
			i.putParcelableArrayListExtra(OUTPUT_PARAM_LIST_DEVICE, _deviceList);

		i.putExtra("ApiLauncherClass", _apiLauncherClass);
		i.putExtra(PARAM_VERB_EVENT, VERB_EVENT);
		DeviceServiceApi.sendBroadcast(_context, "send_api_event", i);

		// Listeners run after the broadcast; a state without a command name notifies nobody.
		onResult(getCommandName(a_State), a_iReturnCode, a_sResponse);
	}

	/**
	 * Ends a flow with the cached storage attached and no flags; the state is reset before
	 * reporting so listeners can start a new flow from their callback.
	 */
	protected final void sendFlowResult(int a_State, int a_iReturnCode, String a_sResponse) {
		finishFlowWithState(a_State, a_iReturnCode, a_sResponse, null, null);
	}

	private void finishFlowWithState(int a_State, int a_iReturnCode,
			String a_sResponse, Boolean a_bDataOnServer, Boolean a_bNewDevice) {

		_currentFlowState = UserDirectoryManager.STATE_NONE;

		sendStateBroadcast(a_State, a_iReturnCode, a_sResponse, _storage, a_bDataOnServer, a_bNewDevice);
	}
	
	/**
	 * Reports remote accounts with an intent prepared by the caller: the state and code extras are
	 * always STATE_REMOTE_ACCOUNTS and 0 whatever a_State and a_iReturnCode hold, and
	 * retieveremoteaccounts listeners receive a_sResponse.
	 */
	protected final void sendFlowBroadcast(int a_State, int a_iReturnCode, String a_sResponse, Intent a_Intent) {

		_currentFlowState = UserDirectoryManager.STATE_NONE;			

		a_Intent.putExtra("ApiLauncherClass", _apiLauncherClass);
		a_Intent.putExtra(PARAM_VERB_EVENT, VERB_EVENT);
		a_Intent.putExtra(OUTPUT_PARAM_STATE, STATE_REMOTE_ACCOUNTS);			
		a_Intent.putExtra(OUTPUT_PARAM_ERROR_CODE, 0);			
		DeviceServiceApi.sendBroadcast(_context, "send_api_event", a_Intent);
		
		onResult(getCommandName(STATE_REMOTE_ACCOUNTS), 0, a_sResponse);		
	}

	/**
	 * Broadcasts the authentication state, stored credentials and storage as updateUserParameters;
	 * runs when sendStateBroadcast changes the authentication state and on every validation
	 * change.
	 */
	private void sendUserParameters() {

		if(LOCAL_DEBUG) {Log.v(CoreConfig.logTag, TAG+"sendUserParameters");}

		Intent intent = new Intent();


		if(_userDirectoryInfos != null){
			intent.putExtra(PARAM_AUTHENTICATION_STATE, _userDirectoryInfos.authenticationState);
		}
		if(_credentialsShareObject != null) {
			intent.putExtra(PARAM_AUTHENTICATION_LOGIN, _credentialsShareObject.getLogin());
			intent.putExtra(PARAM_AUTHENTICATION_PWD, _credentialsShareObject.getPassword());
			intent.putExtra(PARAM_AUTHENTICATION_MSISDN, _credentialsShareObject.getMsisdn());
			intent.putExtra(PARAM_AUTHENTICATION_TOKEN, _credentialsShareObject.getAuthToken());
		}
		if(_storage != null) {
			if(LOCAL_DEBUG) {Log.v(CoreConfig.logTag, TAG+"sendUserParameters - add storage in broadcast");}

			intent.putExtra(PARAM_STORAGE,	_storage);		
		}
		DeviceServiceApi.sendBroadcast(_context, "api.userdirectory.impl.DefaultUserDirectory.updateUserParameters", intent);
	}

	/**
	 * Maps a state to the command key used for listener lists and for the authentication update in
	 * sendStateBroadcast; a state not listed returns null, which skips both.
	 */
	private static String getCommandName(int a_State){

		if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"getCommand state="+a_State);}

		String a_strCommand = null;
		switch(a_State){
		// Login, first-use and autologin states all report as login, so a first use ending in code
		// 0 also sets SUCCESS.
		case STATE_LOGIN_START:
		case STATE_LOGIN_CHECK_CREDENTIALS:
		case STATE_LOGIN_CHECK_FIRSTUSE:
		case STATE_FIRSTUSE_START:
		case STATE_FIRSTUSE_GET_DEPLOYMENT:
		case STATE_FIRSTUSE_GET_USER_INFO:
		case STATE_FIRSTUSE_GET_DEVICE_KEY:
		case STATE_FIRSTUSE_GET_DEVICES_AGENTS:
		case STATE_FIRSTUSE_CHECK_DEVICE_AGENT:
		case STATE_FIRSTUSE_CREATE_DEVICE_AGENT:
		case STATE_FIRSTUSE_UPDATE_DEVICE_AGENT:
		case STATE_FIRSTUSE_GET_SUMMARY:
		case STATE_FIRSTUSE_GET_RHM_DATAS_URL:
		case STATE_FIRSTUSE_GET_PROFILE:
		case STATE_FIRSTUSE_END:				
		case STATE_FIRSTUSE_GET_FULL_DATA_URIS:				
		case STATE_AUTOLOGIN_START:				
		case STATE_AUTOLOGIN_GET_USER:				
		case STATE_AUTOLOGIN_GET_DEVICES_AGENTS:				
		case STATE_AUTOLOGIN_CHECK_DEVICE_AGENT:				
		case STATE_AUTOLOGIN_GET_SUMMARY:				
		case STATE_AUTOLOGIN_END:				
		{							

			a_strCommand = "service.user.command.login";			

			break;
		}						

		case STATE_FINALIZE_ACCOUNT_START:
		case STATE_FINALIZE_ACCOUNT_LOGIN:
		case STATE_FINALIZE_ACCOUNT_GET_DEVICE_KEY:
		case STATE_FINALIZE_ACCOUNT_CREATE_DEVICE_AGENT:
		case STATE_FINALIZE_ACCOUNT_GET_RHM_DATAS_URL:
		case STATE_FINALIZE_ACCOUNT_END:
		case STATE_FINALIZE_ACCOUNT_GET_FULL_DATA_URIS:
		{			

			a_strCommand = "service.user.command.finalizeaccount";

			break;						
		}	
		case STATE_FORGOT_PASSWORD_START:	
		case STATE_FORGOT_PASSWORD_GET_DEPLOYMENT:	
		case STATE_FORGOT_PASSWORD_REQUEST:	
		case STATE_FORGOT_PASSWORD_END:	
		{							

			a_strCommand = "service.user.command.forgotpassword";

			break;
		}

		case STATE_SET_AUTHENTICATION_START:	
		{							

			a_strCommand = "service.user.command.setauthentication";

			break;
		}	

		case STATE_SET_PUSH_TOKEN:	
		{							

			a_strCommand = "service.user.command.setpsuhtoken";

			break;
		}	

		case STATE_CREATE_ACCOUNT_START:	
		case STATE_CREATE_ACCOUNT_USERPROVISIONNING:	
		case STATE_CREATE_ACCOUNT_END:	

		{							

			a_strCommand = "service.user.command.createaccount";

			break;
		}	

		case STATE_REQUEST_SMS_CODE_START:	
		case STATE_REQUEST_SMS_CODE_USERPROVISIONNING:	
		case STATE_REQUEST_SMS_CODE_END:	

		{							

			a_strCommand = "service.user.command.requestsmscode";

			break;
		}	

		case STATE_LOGOUT_START: 
		case STATE_LOGOUT_END: 
		{							

			a_strCommand = "service.user.command.logout";

			break;			
		}						

		case STATE_RETRIEVE_STORAGE: {		

			a_strCommand = "service.user.command.retievestorage";

			break;			
		}		

		case STATE_REMOTE_ACCOUNTS: {		

			a_strCommand = "service.user.command.retieveremoteaccounts";

			break;			
		}		
		// Any unlisted state lands here, STATE_NONE included, for example when onTimeout fires
		// while idle.
		default:{										

			a_strCommand = null;

			break;
		}
		}


		return a_strCommand;
	}


	/******************** COMMAND FUNCTION ***************************/
	/******************************************************************/

	@Override
	public void onNewCommand(
			Intent intent) {

		// The command extra selects the flow ignoring case; all flows except remote accounts and
		// the user parameter query go through restartFlow.
		String a_Command = intent.getStringExtra("com.vallevel.service.command");

		if (a_Command.equalsIgnoreCase("service.user.command.login")) {

			if (CoreConfig.DEBUG) {Log.d(CoreConfig.logTag, TAG+"onNewCommand - COMMAND_LOGIN");}

			restartFlow(STATE_LOGIN_START, null);

		} else if (a_Command.equalsIgnoreCase("service.user.command.finalizeaccount")) {

			if (CoreConfig.DEBUG) {Log.d(CoreConfig.logTag, TAG+"onNewCommand - COMMAND_FINALIZE_ACCOUNT");}

			restartFlow(STATE_FINALIZE_ACCOUNT_START, intent);

		} else if (a_Command.equalsIgnoreCase("service.user.command.forgotpassword")) {

			if (CoreConfig.DEBUG) {Log.d(CoreConfig.logTag, TAG+"onNewCommand - COMMAND_FORGOTPASSWORD");}

			restartFlow(STATE_FORGOT_PASSWORD_START, intent);

		} else if (a_Command.equalsIgnoreCase("service.user.command.setauthentication")) {

			if (CoreConfig.DEBUG) {Log.d(CoreConfig.logTag, TAG+"onNewCommand - COMMAND_SET_AUTHENTICATION");}

			restartFlow(STATE_SET_AUTHENTICATION_START, intent);

		} else if (a_Command.equalsIgnoreCase("service.user.command.createaccount")) {

			if (CoreConfig.DEBUG) {Log.d(CoreConfig.logTag, TAG+"onNewCommand - COMMAND_CREATE_ACCOUNT");}

			restartFlow(STATE_CREATE_ACCOUNT_START, intent);

		} else if (a_Command.equalsIgnoreCase("service.user.command.requestsmscode")) {

			if (CoreConfig.DEBUG) {Log.d(CoreConfig.logTag, TAG+"onNewCommand - COMMAND_REQUEST_SMS_CODE");}

			restartFlow(STATE_REQUEST_SMS_CODE_START, intent);

		} else if (a_Command.equalsIgnoreCase("service.user.command.logout")) {	

			if (CoreConfig.DEBUG) {Log.d(CoreConfig.logTag, TAG+"onNewCommand - COMMAND_LOGOUT");}

			restartFlow(STATE_LOGOUT_START, intent);
		} else if (a_Command.equalsIgnoreCase("service.user.command.updateuserparameters")) {

			if (CoreConfig.DEBUG) {Log.d(CoreConfig.logTag, TAG+"onNewCommand COMMAND_UPDATE_USER_PARAMETERS");}

			// Answers through the caller's ResultReceiver with code
			// RECEIVER_RESULT_CODE_AUTHENTICATION_STATE, carrying the same values
			// sendUserParameters broadcasts; without a receiver nothing is sent.
			ResultReceiver a_Receiver = (ResultReceiver)intent.getParcelableExtra(PARAM_RESULT_RECEIVER);

			Bundle a_Bundle = new Bundle();

			if(_userDirectoryInfos != null){
				a_Bundle.putSerializable(PARAM_AUTHENTICATION_STATE, _userDirectoryInfos.authenticationState);
			}
			if(_credentialsShareObject != null) {
				a_Bundle.putString(PARAM_AUTHENTICATION_LOGIN, _credentialsShareObject.getLogin());
				a_Bundle.putString(PARAM_AUTHENTICATION_PWD, _credentialsShareObject.getPassword());
				a_Bundle.putString(PARAM_AUTHENTICATION_MSISDN, _credentialsShareObject.getMsisdn());
				a_Bundle.putString(PARAM_AUTHENTICATION_TOKEN, _credentialsShareObject.getAuthToken());
			}
			if(_storage != null) {
				if(LOCAL_DEBUG) {Log.v(CoreConfig.logTag, TAG+"onNewCommand - add storage in receiver");}

				a_Bundle.putParcelable(PARAM_STORAGE, _storage);		
			}
			if(a_Receiver != null){
				a_Receiver.send(RECEIVER_RESULT_CODE_AUTHENTICATION_STATE, a_Bundle);
			}

		} else if (a_Command.equalsIgnoreCase("service.user.command.retievestorage")) {	

			if (CoreConfig.DEBUG) {Log.d(CoreConfig.logTag, TAG+"onNewCommand COMMAND_GET_STORAGE");}

			restartFlow(STATE_RETRIEVE_STORAGE, intent);

		} else if (a_Command.equalsIgnoreCase("service.user.command.retieveremoteaccounts")) {	

			if (CoreConfig.DEBUG) {Log.d(CoreConfig.logTag, TAG+"onNewCommand COMMAND_RETRIEVE_REMOTE_ACCOUNT");}

			// Bypasses the state machine: no state is set and no busy check is made; the reply is
			// reported through sendFlowBroadcast.
			_helper.getRemoteAccounts(_urlAccount);
		} else if (a_Command.equalsIgnoreCase("service.user.command.setpsuhtoken")) {	

			if (CoreConfig.DEBUG) {Log.d(CoreConfig.logTag, TAG+"onNewCommand - COMMAND_SET_PUSH_TOKEN");}

			restartFlow(STATE_SET_PUSH_TOKEN, intent);
		} else {

			android.util.Log.e(CoreConfig.logTag, TAG + "onNewCommand - UNKNOWN COMMAND");
		}
	} 

	@Override
	public boolean backGroundRequired() {
		return false;
	}

	/**
	 * Registers a listener once per command; a command without a list from onCreate, or any call
	 * after onDestroy, is silently ignored.
	 */
	protected final void addListener(
			IUserDirectoryListener a_Listener,
			String a_Command) {

		//check parameters
		if(_listeners != null){

			//check if list exists
			ArrayList a_List = (ArrayList)_listeners.get(a_Command);
			if(a_List != null){

				//check if listener does not already exist
				if(a_List.contains(a_Listener)){
					if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"addListener - listener '"+a_Listener.getClass().getName()+"' already registered on command="+a_Command);}
				} else{

					if(LOCAL_DEBUG) {Log.v(CoreConfig.logTag, TAG+"addListener - register listener '"+a_Listener.getClass().getName()+"' on command="+a_Command);}

					a_List.add(a_Listener);
				}

			} 

		}
	}

	/**
	 * Removing a listener that is not registered, or for a command without a list, changes nothing
	 * and only logs in debug.
	 */
	protected final void removeListener(
			IUserDirectoryListener a_Listener,
			String a_Command) {

		//check parameters
		if(_listeners != null){

			//get list of listeners associated to the command
			ArrayList a_List = (ArrayList)_listeners.get(a_Command);
			if(a_List != null){

				//check if listener is registered on command
				if(a_List.contains(a_Listener)){

					if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"removeListener - remove listener '"+a_Listener.getClass().getName()+"' on command="+a_Command);}

					a_List.remove(a_Listener);

				} else {
					if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"removeListener - can not remove listener '"+a_Listener.getClass().getName()+"' because it is not registered on command="+a_Command);}
				}
			}

		}
	}

	/**
	 * Fans a result out to the listeners of one command in registration order. A listener must not
	 * add or remove itself for the same command during its callback, because the loop walks the
	 * list with its own iterator.
	 */
	public final void onResult(
			String a_Command,
			int a_iReturnCode,
			String a_sResponse) {

		if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onResult - command="+a_Command+" retcode="+a_iReturnCode+" response="+a_sResponse);}

		//check parameters
		if(_listeners != null && a_Command != null){
			//get list of listeners associated to the command
			ArrayList a_List = (ArrayList)_listeners.get(a_Command);
			if(a_List != null){

				//loop on all registered listeners
				Iterator<IUserDirectoryListener> a_Iterator = a_List.iterator();
				// A null command or a command without a list, such as setpsuhtoken, reaches no
				// listener.
				while (a_Iterator.hasNext()) {

					//Send notification to the listener
					IUserDirectoryListener a_Listener = a_Iterator.next();

					if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"onResult - Send notification to listener "+a_Listener.getClass().getName());}

					a_Listener.onUserDirectoryResult(a_Command, a_iReturnCode, a_sResponse);
				}
			}

		}
	}

	/**
	 * Null after onDestroy.
	 */
	@Override
	public ShareObject getShareObject() {
		return _userDirectoryShareObject;
	}

	/**
	 * update urls
	 */
	protected final void getUrls() {

		// Reads all preferences as one snapshot; a missing key leaves its field null. The profile
		// URI and RHM URL are not read here, so those fields keep their current values.
		if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"getUrls");}

		Map<String, ?> a_Map = _sharedPreferencesManager.getAll();

		if (a_Map != null) {
			_urlUser = (String) a_Map.get(PREFS_URL_USER);
			_urlSummary = (String) a_Map.get(PREFS_URL_SUMMARY);
			_urlAccount = (String) a_Map.get(PREFS_URL_ACCOUNT);
			_urlDeviceAgent = (String) a_Map.get(PREFS_URL_DEVICEAGENT);
			_urlDmService = (String) a_Map.get(PREFS_URL_DMSERVICE);
			_urlCommand = (String) a_Map.get(PREFS_URL_COMMAND);
			_urlLocation = (String) a_Map.get(PREFS_URL_LOCATION);
			_deviceId = (String) a_Map.get(PREFS_DEVICE_ID);

			_urlSMS = (String) a_Map.get(PREFS_URL_SMS);
			_urlMMS = (String) a_Map.get(PREFS_URL_MMS);
			_urlCallLog = (String) a_Map.get(PREFS_URL_CALL_LOG);
			_urlFiler = (String) a_Map.get(PREFS_URL_FILER);

			_fullUrlSMS = (String) a_Map.get(PREFS_FULL_URL_SMS);
			_fullUrlMMS = (String) a_Map.get(PREFS_FULL_URL_MMS);
			_fullUrlCallLog = (String) a_Map.get(PREFS_FULL_URL_CALL_LOG);
			_fullUrlAlbumRoot = (String) a_Map.get(PREFS_FULL_URL_ALBUM_ROOT);
			_syncUrl = (String) a_Map.get(PREFS_URL_SYNC);

			_urlAddressBook = (String) a_Map.get(PREFS_URL_ADDRESSBOOK);
			_fullUrlAddressBookContacts = (String) a_Map.get(PREFS_FULL_URL_ADDRESSBOOK_CONTACTS);
			_fullUrlAddressBookAggContacts = (String) a_Map.get(PREFS_FULL_URL_ADDRESSBOOK_AGG_CONTACTS);
			_fullUrlAddressBookCombinedList = (String) a_Map.get(PREFS_FULL_URL_ADDRESSBOOK_COMBINED_LIST);
			_fullUrlAddressBookGroups = (String) a_Map.get(PREFS_FULL_URL_ADDRESSBOOK_GROUPS);
		}
	}

	/**
	 * Persists and commits the device agent id, then gives it to the setdeviceid listeners as the
	 * response string.
	 */
	protected final void setDeviceId(String a_deviceId) {

		if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"setDeviceId " + a_deviceId);}

		_deviceId = a_deviceId;
		_sharedPreferencesManager.putString(PREFS_DEVICE_ID, _deviceId);
		_sharedPreferencesManager.commit();

		onResult("service.user.command.setdeviceid", 0,  _deviceId);		
	}

	/**
	 * Handles two push types: a new push token, sent to the server once, and an SMS text, accepted
	 * only when silent validation is in use. Anything else, or a null parameter, is only logged.
	 */
	@Override
	public final void onPushNotification(PushNotificationManager.PushNotificationCommand a_Type,
			Object a_NotificationParameters) {

		if (CoreConfig.DEBUG) {android.util.Log.d(CoreConfig.logTag, TAG+"onPushNotification a_Type " + a_Type);}

		if(a_Type == PushNotificationManager.PushNotificationCommand.SET_GCM_TOKEN && a_NotificationParameters != null){

			// The token is sent only when the local database holds this device's agent; the
			// SET_GCM_TOKEN listener is dropped either way, so a later token needs a new
			// registration.
			UserDirectoryDeviceAgent _userDirectoryDeviceAgent = UserDirectoryTools.getDeviceAgent(_context, getCurrentDeviceId(), _appId);

			//Update device token on server

			if(_userDirectoryDeviceAgent != null){

				//update deviceAgent._addressMsisdn if _addressMsisdnStatus is equal to unactive
				if (_userDirectoryDeviceAgent.addressMsisdnStatus != null && (_userDirectoryDeviceAgent.addressMsisdnStatus.compareToIgnoreCase("UNACTIVE") == 0 || _userDirectoryDeviceAgent.addressMsisdnStatus.compareToIgnoreCase("INACTIVE") == 0)) {
					// An MSISDN with status UNACTIVE or INACTIVE, ignoring case, is replaced by
					// the flow's input when there is one: stored number 111 with input 222 sends
					// 222, while an empty input keeps 111.
					if(LOCAL_DEBUG) {android.util.Log.d(CoreConfig.logTag, TAG+"onPushNotification _addressMsisdnStatus unactive, so compare _addressMsisdn" + _userDirectoryDeviceAgent.addressMsisdn + " _inputMsisdn " + _inputMsisdn);}
					if (TextUtils.isEmpty(_userDirectoryDeviceAgent.addressMsisdn)) {
						if (!TextUtils.isEmpty(_inputMsisdn))
							_userDirectoryDeviceAgent.addressMsisdn = _inputMsisdn;
					} else {
						if (!TextUtils.isEmpty(_inputMsisdn))
							if (_userDirectoryDeviceAgent.addressMsisdn.compareToIgnoreCase(_inputMsisdn) != 0)
								_userDirectoryDeviceAgent.addressMsisdn = _inputMsisdn;						
					}
					if(LOCAL_DEBUG) {android.util.Log.d(CoreConfig.logTag, TAG+"onPushNotification update deviceAgent._addressMsisdn " + _userDirectoryDeviceAgent.addressMsisdn);}
				}

				// The token is kept so later device agent updates in the SMS path send it too.
				_pushToken = (String)a_NotificationParameters;

				// Forced validation is off and no SMS code is sent, so a token update never starts
				// SMS validation.
				_helper.updateDeviceAgentDetails(_userDirectoryShareObject.getServiceUrl(IUserShareObject.TypeService.DEVICE_CURRENT_DEVICE_AGENT_URL), _userDirectoryDeviceAgent.deviceType, _userDirectoryDeviceAgent.addressMsisdn, _pushToken, false, _useStandardPort, _textSmsRegularExpression, null, 
						_bPostDeviceInfo?(int) _batteryShareObject.requestBatteryLevel():-1, 
						_bPostDeviceInfo?_phoneStateShareObject.getNetWorkType():null, 
						_bPostDeviceInfo?_phoneStateShareObject.getGsmSignalStrength():-1, 
						_bPostDeviceInfo?_phoneStateShareObject.getRoaming():false, 
						System.currentTimeMillis());
			} else {
				Log.e(CoreConfig.logTag, TAG+"onPushNotification - no deviceagent in local database.");
			}

			if(_pushNotificationManagerShareObject != null){
				_pushNotificationManagerShareObject.removeListener(PushNotificationManager.PushNotificationCommand.SET_GCM_TOKEN, this);
			}		

		} else if(a_Type == PushNotificationManager.PushNotificationCommand.MESSAGE_TEXT && a_NotificationParameters != null && !_useStandardPort){

			String strCode = null;

			if(LOCAL_DEBUG) {android.util.Log.d(CoreConfig.logTag, TAG+"onPushNotification MESSAGE a_NotificationParameters " + ((SmsParameters)a_NotificationParameters).body + " _useStandardPort " + _useStandardPort);}

			// Without an expected text the whole SMS body becomes the code.
			if(!TextUtils.isEmpty(_textSmsRegularExpression)){
				//take sms text which have regular expression for code
				String text = ((SmsParameters)a_NotificationParameters).body;

				//check DATE value
				int iendOfDate = text.indexOf(SEP_DATE);
				// Date check: the characters before the first SEP_DATE must equal the pending
				// date. Body 12345::Code 9876 with pending date 12345 passes and resets the date
				// to -1; 12346 returns, leaving timer and listener in place so a later SMS can
				// still match. A body without SEP_DATE skips the check and leaves the date
				// pending.
				if(iendOfDate >= 0){
					String strDate = text.substring(0, iendOfDate);

					if(!TextUtils.isEmpty(strDate)) {
						//the date may come with a non-digit prefix: keep only the digits
						if(!TextUtils.isDigitsOnly(strDate) && strDate.length()>1){
							// A prefix holding other characters keeps only its digits, so abc12345
							// becomes 12345; a one-character prefix is left as it is.
							String strTemp = strDate.replaceAll("[^0-9]+", "");
							if(TextUtils.isDigitsOnly(strTemp)){
								strDate = strTemp;
								Log.w(CoreConfig.logTag, TAG+"onPushNotification MESSAGE: avoid SMS prefix bug.");
							}
						}

						long lDate = -1;
						try{
							// An unparsable prefix leaves -1, which is then compared like any
							// other value.
							lDate = Long.parseLong(strDate);
						} catch(NumberFormatException e) {
							Log.e(CoreConfig.logTag, TAG+"onPushNotification MESSAGE a_NotificationParameters strDate: "+strDate, e);
						}
						if(LOCAL_DEBUG) {android.util.Log.d(CoreConfig.logTag, TAG+"onPushNotification date from sms " + lDate + " to be compare to " + _smsDateValidation);}

						if(lDate != _smsDateValidation){
							if(CoreConfig.DEBUG) {android.util.Log.d(CoreConfig.logTag, TAG+"onPushNotification sms ignored!!!");}
							return;
						}
					} //else ignore date

					//reset date
					_smsDateValidation = -1;
					_sharedPreferencesManager.putLong(PREFS_SMS_DATE_VALIDATION, _smsDateValidation);
					_sharedPreferencesManager.commit();
				}

				if(LOCAL_DEBUG) {android.util.Log.d(CoreConfig.logTag, TAG+"onPushNotification sms text " + text);}
				// Code extraction with expected text 12345::Code {0}. and body 12345::Code 9876.:
				// the text before {0} is found at position 0, the code starts after its 12
				// characters, giving 9876., and cutting at the last occurrence of the suffix .
				// leaves 9876.
				int icodePos = _textSmsRegularExpression.indexOf(SMS_CODE_TEMPLATE);
				if(icodePos >= 0){
					String strStart = _textSmsRegularExpression.substring(0, icodePos);

					int ibeginOfCode = text.indexOf(strStart);
					if(ibeginOfCode >= 0){

						if(LOCAL_DEBUG) {android.util.Log.d(CoreConfig.logTag, TAG+"onPushNotification: found expected text.");}

						int istartPos = strStart.length()+ibeginOfCode;
						// When the suffix is missing from what follows, the whole body becomes the
						// code, date prefix included; an empty suffix keeps everything after the
						// prefix.
						if(istartPos <= text.length()){
							strCode = text.substring(istartPos);



							String strEnd = _textSmsRegularExpression.substring(icodePos+SMS_CODE_TEMPLATE.length());
							if(strEnd.length() > 0){
								int iendOfCode = strCode.lastIndexOf(strEnd);
								if(iendOfCode >= 0){
									strCode = strCode.substring(0, iendOfCode);
								} else{
									Log.w(CoreConfig.logTag, TAG+"onPushNotification: suffix mismatch, use all text instead.");

									strCode = text;
								}
							}

						}

					} else {
						// When the body lacks the text expected before the code, the whole body
						// becomes the code.
						strCode = text;
					}

					if(LOCAL_DEBUG) {android.util.Log.d(CoreConfig.logTag, TAG+"onPushNotification _textSmsRegularExpression " + _textSmsRegularExpression + "  strCode " + strCode);}
				} else {
					Log.i(CoreConfig.logTag, TAG+"onPushNotification _textSmsRegularExpression NOT found");
					// An expected text without the {0} marker also takes the whole body as the
					// code.
					strCode = ((SmsParameters)a_NotificationParameters).body;
				}

			} else{
				//take all sms
				strCode = ((SmsParameters)a_NotificationParameters).body;
			}

			if(LOCAL_DEBUG) {android.util.Log.d(CoreConfig.logTag, TAG+"onPushNotification MESSAGE strCode " + strCode);}

			//close timeout receiver
			closeSmsSilentValidation();

			// Once a code is taken, the timer and the SMS listener are stopped, so only the first
			// accepted SMS counts.
			if(_pushNotificationManagerShareObject != null){
				_pushNotificationManagerShareObject.removeListener(PushNotificationManager.PushNotificationCommand.MESSAGE_TEXT, this);
			}

			// Stored before the check so the code survives when provisioning is still running.
			_silentSmsCode = strCode;

			checkSilentSmsAndValidate();

		} else  {

			Log.e(CoreConfig.logTag, TAG+"onPushNotification - invalid parameter");
		}	
	}

	/**
	 * Feeds a silent SMS code into the state waiting for it; called both from the SMS push and
	 * from STATE_CREATE_ACCOUNT_END, so whichever of the two happens second completes the step.
	 */
	private void checkSilentSmsAndValidate(){

		if(LOCAL_DEBUG) {android.util.Log.d(CoreConfig.logTag, TAG+"checkSilentSmsAndValidate - smscode="+_silentSmsCode);}

		//SMS received before the create account flow ended: the code is kept for later
		if (_currentFlowState == STATE_CREATE_ACCOUNT_USERPROVISIONNING) {
			if ( CoreConfig.DEBUG) {android.util.Log.d(CoreConfig.logTag, TAG+"checkSilentSmsAndValidate - SMS received too early. Wait for state STATE_CREATE_ACCOUNT_END.");}

			// Returning before the reset at the end keeps _silentSmsCode for
			// STATE_CREATE_ACCOUNT_END.
			return;
		} else if (_currentFlowState == STATE_CREATE_ACCOUNT_END) {

			// Sets the finalize state directly instead of calling onFlow, whose start case would
			// reject the request as busy; results are then reported under finalizeaccount.
			if (_silentSmsCode != null) {

				/*** FINALIZE ACCOUNT REQUEST ***/
				_currentFlowState = STATE_FINALIZE_ACCOUNT_START;
				
				validateSmsCode(_silentSmsCode);
			} else {
				if ( CoreConfig.DEBUG) {android.util.Log.d(CoreConfig.logTag, TAG+"checkSilentSmsAndValidate - now waiting for SMS");}

				return;
			}
		} else if (_currentFlowState == STATE_FIRSTUSE_CREATE_DEVICE_AGENT) {

			if(!TextUtils.isEmpty(_silentSmsCode)){
				if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"checkSilentSmsAndValidate - state=STATE_FINALIZE_ACCOUNT_START: smscode="+_silentSmsCode+" token="+_token);}

				// Recreates the device agent with the code and without forced validation, so no
				// new timer starts.
				createDeviceAgent(false, true, _urlDeviceAgent, _silentSmsCode);
			}
		} else if (_currentFlowState == STATE_FIRSTUSE_UPDATE_DEVICE_AGENT) {

			if(!TextUtils.isEmpty(_silentSmsCode)){
				if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"checkSilentSmsAndValidate - state=STATE_FINALIZE_ACCOUNT_START: smscode="+_silentSmsCode+" token="+_token);}

				// Sends the code with forced validation off, the standard-port flag true and no
				// expected text.
				_helper.updateDeviceAgentDetails(_userDirectoryShareObject.getServiceUrl(IUserShareObject.TypeService.DEVICE_CURRENT_DEVICE_AGENT_URL), _newDeviceType, _inputMsisdn, _pushToken, false, true, null, _silentSmsCode, 
						_bPostDeviceInfo?(int) _batteryShareObject.requestBatteryLevel():-1, 
						_bPostDeviceInfo?_phoneStateShareObject.getNetWorkType():null, 
						_bPostDeviceInfo?_phoneStateShareObject.getGsmSignalStrength():-1, 
						_bPostDeviceInfo?_phoneStateShareObject.getRoaming():false, 
						System.currentTimeMillis());
			}
		} else {
			Log.e(CoreConfig.logTag, TAG+"checkSilentSmsAndValidate flow state incompatible: "+_currentFlowState);
		}

		//reset silent code
		_silentSmsCode = null;
	}

	/*****************FUNCTION TO DEVICE TYPE AND LABELS****************/	
	/*******************************************************************/	
	/**
	 * Build the list of device agents and pick the first current and previous icon urls.
	 */
	protected final void buildDeviceList() {

		// Agents with status 0, 1, 1 give the second agent's icon as current and the first agent's
		// as previous; the loop stops once both are found, and a null or empty list leaves both
		// null.
		if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG+"buildDeviceList");}

		if (_deviceList != null) 
			_deviceList.clear();

		_deviceList = UserDirectoryTools.getDeviceAgents(_context);

		_currentIconUrl = null;
		_previousIconUrl = null;
		if(_deviceList != null)
			for(UserDirectoryDeviceAgent deviceAgent : _deviceList){
				// An active agent found after the current icon is set falls to the else branch,
				// where only status 0 matches, so it changes nothing.
				if(_currentIconUrl == null && deviceAgent.status == UserDirectoryManager.USER_STATUS_TYPE_ACTIVE){
					_currentIconUrl = deviceAgent.iconUrl;
					if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG + "buildDeviceList: current icon URL identified = " + _currentIconUrl);}
				}
				else if(_previousIconUrl == null && deviceAgent.status == 0){
					_previousIconUrl = deviceAgent.iconUrl;
					if(LOCAL_DEBUG) {Log.d(CoreConfig.logTag, TAG + "buildDeviceList: previous icon URL identified = " + _previousIconUrl);}
				}

				if(_currentIconUrl != null && _previousIconUrl != null)
					break;
			}

	}

	/**
	 * @return current deviceid
	 */
	protected final String getCurrentDeviceId() {

		// Cached after the first lookup; mylogout clears the cache so the next call asks
		// DeviceTools again.
		if(TextUtils.isEmpty(_currentdeviceId)){
			_currentdeviceId = DeviceTools.getDeviceId(_context);
		}
		return _currentdeviceId;
	}

	/**
	 * Runs a local logout only when idle and a login or token the flow had been using has turned
	 * empty: _inputLogin bob with a new empty login clears local data without a server call or
	 * result broadcast. A password change alone never triggers it.
	 */
	@Override
	public final void onCredentialsChanged(String a_Login, String a_Password, String a_AuthToken) {

		if(LOCAL_DEBUG) {android.util.Log.d(CoreConfig.logTag, TAG+"onCredentialsChange a_Login " + a_Login);}

		if(_currentFlowState == STATE_NONE && ((!TextUtils.isEmpty(_inputLogin) && TextUtils.isEmpty(a_Login)) || (!TextUtils.isEmpty(_inputAuthToken) && TextUtils.isEmpty(a_AuthToken)))){
			mylogout();
		}
	}

	/**
	 * Wipes local account state: the record is deleted and reloaded fresh, request headers are
	 * removed, inputs and cached URLs are nulled in memory and in preferences, and the device list
	 * is emptied. The service URL and SMS date keys are kept.
	 */
	private void mylogout() {
		if(CoreConfig.DEBUG) {Log.d(CoreConfig.logTag, TAG+"cleanService ");}

		//Update database
		if(_userDirectoryInfos != null){

			// Deleting only when a record was loaded; the load below runs either way, so
			// _userDirectoryInfos is a fresh record afterwards.
			UserDirectoryInfos.delete(_context);

		}
		_userDirectoryInfos = UserDirectoryInfos.load(_context);

		if(_helper != null){
			_helper.close();
		}

		if(_requestManagerShareObject != null){
			_headers = null;
			_requestManagerShareObject.setHeaders(_headers);
		}

		_token = null;
		_dataOnServer = null;
		_newDeviceType = null;

		_inputEmail = null;
		_inputFirstName = null;
		_inputLastName = null;
		_inputLogin  = null;
		_inputMsisdn = null;
		_inputPsw = null;
		_inputAuthToken = null;
		_currentIconUrl = null;
		_previousIconUrl = null;

		_urlProfileUri = null;
		// Each URL is written as null in preferences as well as in memory, so getUrls after a
		// restart does not bring it back.
		_sharedPreferencesManager.putString(PREFS_URL_PROFILE_URI, null);

		_urlCommand = null;
		_sharedPreferencesManager.putString(PREFS_URL_COMMAND, null);

		_urlLocation = null;
		_sharedPreferencesManager.putString(PREFS_URL_LOCATION, null);

		_urlSMS = null;
		_sharedPreferencesManager.putString(PREFS_URL_SMS, null);

		_urlMMS = null;
		_sharedPreferencesManager.putString(PREFS_URL_MMS, null);

		_urlCallLog = null;
		_sharedPreferencesManager.putString(PREFS_URL_CALL_LOG, null);

		_urlFiler = null;
		_sharedPreferencesManager.putString(PREFS_URL_FILER, null);

		_fullUrlSMS = null;
		_sharedPreferencesManager.putString(PREFS_FULL_URL_SMS, null);

		_fullUrlMMS = null;
		_sharedPreferencesManager.putString(PREFS_FULL_URL_MMS, null);

		_fullUrlCallLog = null;
		_sharedPreferencesManager.putString(PREFS_FULL_URL_CALL_LOG, null);

		_fullUrlAlbumRoot = null;
		_sharedPreferencesManager.putString(PREFS_FULL_URL_ALBUM_ROOT, null);

		_syncUrl = null;
		_sharedPreferencesManager.putString(PREFS_URL_SYNC, null);

		_urlUser = null;
		_sharedPreferencesManager.putString(PREFS_URL_USER, null);

		_urlSummary = null;
		_sharedPreferencesManager.putString(PREFS_URL_SUMMARY, null);

		_urlAccount = null;
		_sharedPreferencesManager.putString(PREFS_URL_ACCOUNT, null);

		_urlDeviceAgent = null;
		_sharedPreferencesManager.putString(PREFS_URL_DEVICEAGENT, null);

		_urlDmService = null;
		_sharedPreferencesManager.putString(PREFS_URL_DMSERVICE, null);

		_deviceId = null;
		_sharedPreferencesManager.putString(PREFS_DEVICE_ID, null);

		_currentdeviceId = null;

		_urlAddressBook = null;
		_sharedPreferencesManager.putString(PREFS_URL_ADDRESSBOOK, null);

		_fullUrlAddressBookContacts = null;
		_sharedPreferencesManager.putString(PREFS_FULL_URL_ADDRESSBOOK_CONTACTS, null);

		_fullUrlAddressBookAggContacts = null;
		_sharedPreferencesManager.putString(PREFS_FULL_URL_ADDRESSBOOK_AGG_CONTACTS, null);

		_fullUrlAddressBookCombinedList = null;
		_sharedPreferencesManager.putString(PREFS_FULL_URL_ADDRESSBOOK_COMBINED_LIST, null);

		_fullUrlAddressBookGroups = null;
		_sharedPreferencesManager.putString(PREFS_FULL_URL_ADDRESSBOOK_GROUPS, null);
		
		if(_deviceList != null){

			_deviceList.clear();
		}

		// All the preference writes above go out in this single commit.
		_sharedPreferencesManager.commit();
	}

	/**
	 * Only a loss of validation changes the stored state, to FAILED; a new validation leaves it
	 * for the next login result. User parameters are broadcast in both cases.
	 */
	@Override
	public final void onValidationChanged(boolean a_Validate) {

		if(CoreConfig.DEBUG) {
			if (a_Validate) {
				android.util.Log.d(CoreConfig.logTag, TAG+"onValidationChanged a_Validate " + a_Validate);
			}
		}

		_credentialsValidated = a_Validate;

		if (!_credentialsValidated) {
			if (_userDirectoryInfos != null) {
				_userDirectoryInfos.authenticationState = UserDirectoryManager$AuthenticationState.FAILED;
				_userDirectoryInfos.save(_context);
			}
		} 
		sendUserParameters();
	}

	/**
	 * Phone state events need no handling in this component; the methods exist only to satisfy the
	 * listener interface.
	 */
	@Override
	public void onSimStateChanged(String a_NewState) {}

	@Override
	public void onNetworkMobileConnected() {	}

	@Override
	public void onSimSwap(boolean a_bSimSwap) {}

	@Override
	public void onPhoneStateChanged(int state) {}

	@Override
	public void onMediaStorageStateChanged(boolean a_bMediaStorage) {
	}

	/**
	 * Called through TimeOutThreadCallback by the thread started in initSmsSilentValidation; ends
	 * whatever flow is current with code 35 and returns the state to STATE_NONE.
	 */
	@Override
	public final void onTimeout() {

		if(CoreConfig.DEBUG) {Log.d(CoreConfig.logTag, TAG+"onTimeout");}

		sendFlowResult(_currentFlowState, 35, null);
	}


	/*
	 * Continue the first use flow with the summary, the RHM urls or the end.
	 */
	final void continueFirstUseFlow ()
	{
		// With summaries on, the summary step comes next whatever _bRhm says; with them off, RHM
		// on leads to the RHM URL step and RHM off ends the flow at once.
		if (_bGetSummary) {
			onFlow(STATE_FIRSTUSE_GET_SUMMARY, null);
		} else {
			if (_bRhm)
				onFlow(STATE_FIRSTUSE_GET_RHM_DATAS_URL, null);
			else {
				onFlow(STATE_FIRSTUSE_END, null);
			}
		}
	}
	
	
}
