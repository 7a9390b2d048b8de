/*
 * Client-side user-directory API that turns account operations (login, account creation, SMS
 * finalization, password reset, authentication setup, logout, storage and remote-account requests,
 * push token) into command intents handed to the "UserDirectoryManager" service through
 * DeviceServiceApi.sendCommand, then passes the service's answers to registered observers. Answers
 * come back three ways: onEventReceived parses event intents into a UserStateKey map and calls
 * notifyState; MyResultReceiver handles the reply to the update-user-parameters request sent by
 * onServiceStarted; and UpdateUserReceiver takes later user-parameter broadcasts. The user,
 * devices, storage, authenticationState and authenticationPending fields are shared between the
 * public calls and these callbacks. initialize must run first, because it creates the objects the
 * other methods dereference.
 */
package com.vallevel.api.userdirectory.impl;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.api.ApiException;
import com.vallevel.api.ApiInstanceKey;
import com.vallevel.api.impl.BAbstractApiInstance;
import com.vallevel.api.impl.IReceiverEvent;
import com.vallevel.api.userdirectory.AccountParameterKey;
import com.vallevel.api.userdirectory.AuthenticationState;
import com.vallevel.api.userdirectory.Device;
import com.vallevel.api.userdirectory.Storage;
import com.vallevel.api.userdirectory.User;
import com.vallevel.api.userdirectory.UserDirectory;
import com.vallevel.api.userdirectory.UserDirectoryException;
import com.vallevel.api.userdirectory.UserDirectoryObserver;
import com.vallevel.api.userdirectory.UserState;
import com.vallevel.api.userdirectory.UserStateKey;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.userdirectory.UserDirectoryDeviceAgent;
import com.vallevel.service.userdirectory.UserDirectoryManager;
import com.vallevel.service.userdirectory.UserDirectoryManager$AuthenticationState;
import com.vallevel.service.userdirectory.UserStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Class DefaultUserDirectory. */
public class DefaultUserDirectory extends BAbstractApiInstance implements IReceiverEvent, UserDirectory
                                                                                             
{

    /** Verbose logs of this API, disabled. */
    protected static final boolean debug = false;
    
    /** The initialized. */
    boolean initialized = false;

    /** The receiver Registered. */
    boolean receiverRegistered = false;

    /** The receiver of user parameter updates. */
    UpdateUserReceiver updateUserReceiver;

    /** The user. */
    User user;
    
    /** The current Authentication state. */
    AuthenticationState authenticationState = AuthenticationState.NONE;
 
    /** The flag indicated there is an authentication pending. */
    boolean authenticationPending = false;
    
    /** The user storage data. */
    Storage storage = null;
    
    /** The user devices. */
    private List<Device> devices;
    
    
    
    /**
     * Instantiates a new defaut user directory.
     */
    public DefaultUserDirectory() {
    }

    /** The observers. */
    private UserDirectoryObserverList observers;
    
    /** The handler */
    private Handler handler = new Handler();

    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.vallevel.api.impl.BAbstractApiInstance#initialize(android.content
     * .Context, int)
     */
    @Override
    public final void initialize(Context context, int apiFlags) throws ApiException {
        if (debug) {
            Log.d(CoreConfig.logTag, "DefaultUserDirectory - init");
        }
        // Every sendCommand, registerReceiver and unregisterReceiver call uses this context. The
        // user, device list and observer list created here are dereferenced by registerObserver,
        // setAuthentication and onEventReceived, so those need this call to have run first.
        // Calling initialize again replaces all three and drops any registered observers.
        this.context = context;
        this.user = new User();
        devices = new ArrayList<Device>();
        this.observers = new UserDirectoryObserverList();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.vallevel.api.impl.BAbstractApiInstance#getKey()
     */
    @Override
    public final ApiInstanceKey getKey() {
        return ApiInstanceKey.USER_DIRECTORY;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.vallevel.api.userdirectory.UserDirectory#login()
     */
    public void login() throws UserDirectoryException {
        // Logging in the operation methods follows the app-wide CoreConfig.DEBUG switch, while
        // callbacks and observer methods use the class's own debug constant.
        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.logTag, "DefaultUserDirectory - login");
        }

        // The check reads credentials already stored on user, normally by setAuthentication or by
        // a service update. It fails with code 5 only when both the user name and the token are
        // empty. For example, an empty user name with token "abc" passes.
        if (user == null) {
            throw new UserDirectoryException(5);
        }

        if (TextUtils.isEmpty(user._userName) && TextUtils.isEmpty(user._authToken)) {
            throw new UserDirectoryException(5);
        }

        // The login intent carries only the command name. No user name, password or token is added
        // to it here.
        Intent aIntent = new Intent().putExtra("com.vallevel.service.command", "service.user.command.login");

        DeviceServiceApi.sendCommand(context, "UserDirectoryManager", aIntent);

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.vallevel.api.userdirectory.UserDirectory#createAccount(java.util.Map)
     */
    public void createAccount(final Map<AccountParameterKey, Object> inputParam) throws UserDirectoryException {
        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.logTag, "DefaultUserDirectory - createAccount");
        }

        // A null map is rejected with code 3. An empty map passes and sends a createaccount
        // command with no parameter extras.
        if (inputParam == null) {
            Log.e(CoreConfig.logTag, "DefaultUserDirectory - createAccount invalid parameter");
            throw new UserDirectoryException(3);
        }

        Intent aIntent;
        aIntent = new Intent().putExtra("com.vallevel.service.command", "service.user.command.createaccount");

        // Each key is copied only when present, and a key mapped to null still puts a null string
        // extra. The unchecked String casts throw ClassCastException out of this method if a value
        // of another type is stored under one of these keys.
        if (inputParam.containsKey(AccountParameterKey.LOGIN)) {
            String login = (String) inputParam.get(AccountParameterKey.LOGIN);
            aIntent.putExtra("service.userdirectory.param.login", login);
        }

        if (inputParam.containsKey(AccountParameterKey.PASSWORD)) {
            String pwd = (String) inputParam.get(AccountParameterKey.PASSWORD);
            aIntent.putExtra("service.userdirectory.param.password", pwd);
        }

        if (inputParam.containsKey(AccountParameterKey.EMAIL)) {
            String email = (String) inputParam.get(AccountParameterKey.EMAIL);
            aIntent.putExtra("service.userdirectory.param.email", email);
        }

        if (inputParam.containsKey(AccountParameterKey.FIRSTNAME)) {
            String firstName = (String) inputParam.get(AccountParameterKey.FIRSTNAME);
            aIntent.putExtra("service.userdirectory.param.firstname", firstName);
        }

        if (inputParam.containsKey(AccountParameterKey.LASTNAME)) {
            String lastName = (String) inputParam.get(AccountParameterKey.LASTNAME);
            aIntent.putExtra("service.userdirectory.param.lastname", lastName);
        }

        if (inputParam.containsKey(AccountParameterKey.MSISDN)) {
            String msisdn = (String) inputParam.get(AccountParameterKey.MSISDN);
            aIntent.putExtra("service.userdirectory.param.msisdn", msisdn);
        }

        if (inputParam.containsKey(AccountParameterKey.AUTH_TOKEN)) {
            // Additional parameters for the authentication token
            String token = (String) inputParam.get(AccountParameterKey.AUTH_TOKEN);
            aIntent.putExtra("service.userdirectory.param.authtoken", token);
        }

        if (inputParam.containsKey(AccountParameterKey.URL)) {
            String url = (String) inputParam.get(AccountParameterKey.URL);
            aIntent.putExtra("service.userdirectory.param.url", url);
        }

        if (inputParam.containsKey(AccountParameterKey.PUSH_TOKEN)) {
            // Additional parameters for the push notification token
            String token = (String) inputParam.get(AccountParameterKey.PUSH_TOKEN);
            aIntent.putExtra("service.userdirectory.param.pushtoken", token);
        }

        // The method returns as soon as the command is handed off; it neither waits for nor
        // returns the service's answer.
        DeviceServiceApi.sendCommand(context, "UserDirectoryManager", aIntent);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.vallevel.api.userdirectory.UserDirectory#finalizeAccount(java.lang
     * .String)
     */
    public void finalizeAccount(final String a_SmsCode) throws UserDirectoryException {
        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.logTag, "DefaultUserDirectory - finalizeAccount");
        }

        // TextUtils.isEmpty treats both null and "" as empty, so either one is rejected with code
        // 3.
        if (TextUtils.isEmpty(a_SmsCode)) {
            Log.e(CoreConfig.logTag, "DefaultUserDirectory - finalizeAccount invalid parameter");
            throw new UserDirectoryException(3);
        }

        Intent aIntent;
        aIntent = new Intent().putExtra("com.vallevel.service.command", "service.user.command.finalizeaccount");
        aIntent.putExtra("service.userdirectory.param.smscode", a_SmsCode);

        DeviceServiceApi.sendCommand(context, "UserDirectoryManager", aIntent);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.vallevel.api.userdirectory.UserDirectory#forgotPassword(java.lang
     * .String)
     */
    public void forgotPassword(final String a_Email) throws UserDirectoryException {
        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.logTag, "DefaultUserDirectory - forgotPassword");
        }

        if (TextUtils.isEmpty(a_Email)) {
            Log.e(CoreConfig.logTag, "DefaultUserDirectory - forgotPassword invalid parameter");
            throw new UserDirectoryException(3);
        }

        Intent aIntent;
        aIntent = new Intent().putExtra("com.vallevel.service.command", "service.user.command.forgotpassword");
        aIntent.putExtra("service.userdirectory.param.email", a_Email);

        DeviceServiceApi.sendCommand(context, "UserDirectoryManager", aIntent);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.vallevel.api.userdirectory.UserDirectory#registerObserver(com.vallevel
     * .api.userdirectory.UserDirectoryObserver)
     */
    public void registerObserver(final UserDirectoryObserver observer) throws UserDirectoryException {
        if (debug) {
            Log.d(CoreConfig.logTag, "DefaultUserDirectory - registerObserver");
        }
        // A null observer is rejected with code 3 before the list is touched.
        if (observer == null) {
            throw new UserDirectoryException(3);
        }

        observers.addObserver(observer);

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.vallevel.api.userdirectory.UserDirectory#unregisterObserver(com.vallevel
     * .api.userdirectory.UserDirectoryObserver)
     */
    public void unregisterObserver(final UserDirectoryObserver observer) throws UserDirectoryException {
        if (debug) {
            Log.d(CoreConfig.logTag, "DefaultUserDirectory - unregisterObserver");
        }
        if (null == observer) {
            throw new UserDirectoryException(3);
        }

        // Removing from an empty list fails with code 4 instead of doing nothing. A non-empty list
        // that does not hold the observer is passed straight to removeObserver.
        if (observers.isEmpty()) {
            throw new UserDirectoryException(4);
        }

        observers.removeObserver(observer);

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.vallevel.api.userdirectory.UserDirectory#setAuthentication(java
     * .util.Map)
     */
    public void setAuthentication(final Map<AccountParameterKey, Object> inputParam) throws UserDirectoryException {
        if (debug) {
            Log.d(CoreConfig.logTag, "DefaultUserDirectory - setAuthentication");
        }

        // A null map is rejected with code 3, before any intent extra or local field is written.
        if (null == inputParam) {
            Log.e(CoreConfig.logTag, "DefaultUserDirectory - setAuthentication invalid parameter");
            throw new UserDirectoryException(3);
        }

        Intent aIntent;
        aIntent = new Intent().putExtra("com.vallevel.service.command", "service.user.command.setauthentication");

        // 1 - Check if there is some required parameter (Login OR Token)
        if (inputParam.containsKey(AccountParameterKey.LOGIN)) {
            // LOGIN takes precedence over AUTH_TOKEN. When both keys are present only the login is
            // sent to the service, though the token is still written to the local user further
            // down.
            String login = (String) inputParam.get(AccountParameterKey.LOGIN);
            aIntent.putExtra("service.userdirectory.param.login", login);

        } else if (inputParam.containsKey(AccountParameterKey.AUTH_TOKEN)) {
            // Additional parameters for the authentication token
            String token = (String) inputParam.get(AccountParameterKey.AUTH_TOKEN);
            aIntent.putExtra("service.userdirectory.param.authtoken", token);

        } else {
            // When neither required key is present the call fails with code 3. This happens before
            // authenticationPending is set, so a rejected call leaves the flag and the local user
            // unchanged.
            Log.e(CoreConfig.logTag, "DefaultUserDirectory - setAuthentication INPUT_PARAM_LOGIN invalid parameter");
            throw new UserDirectoryException(3);
        }

        // While this flag is true, MyResultReceiver does not copy credentials from the service
        // reply, so the values written locally below survive it. notifyState clears the flag when
        // a SET_AUTHENTICATION state arrives.
        this.authenticationPending = true;
        // 2- Additional parameters, only sent when present

        if (inputParam.containsKey(AccountParameterKey.URL)) {
            String url = (String) inputParam.get(AccountParameterKey.URL);
            aIntent.putExtra("service.userdirectory.param.url", url);
        }

        if (inputParam.containsKey(AccountParameterKey.PASSWORD)) {
            String password = (String) inputParam.get(AccountParameterKey.PASSWORD);
            aIntent.putExtra("service.userdirectory.param.password", password);
        }

        if (inputParam.containsKey(AccountParameterKey.MSISDN)) {
            String msisdn = (String) inputParam.get(AccountParameterKey.MSISDN);
            aIntent.putExtra("service.userdirectory.param.msisdn", msisdn);
        }

        if (inputParam.containsKey(AccountParameterKey.PUSH_TOKEN)) {
            // Additional parameters for the push notification token
            String token = (String) inputParam.get(AccountParameterKey.PUSH_TOKEN);
            aIntent.putExtra("service.userdirectory.param.pushtoken", token);
        }

        if (inputParam.containsKey(AccountParameterKey.HTTP_HEADERS)) {
            // Additional parameters for headers information
            @SuppressWarnings("unchecked")
            HashMap<String, String> headers = (HashMap<String, String>) inputParam.get(AccountParameterKey.HTTP_HEADERS);
            // The cast requires a HashMap specifically; another Map implementation stored under
            // HTTP_HEADERS throws ClassCastException. HashMap is Serializable, which lets it go
            // into the intent as a single extra.
            aIntent.putExtra("service.userdirectory.param.headers", headers);
        }

        //Local update
        user._userName = (String) inputParam.get(AccountParameterKey.LOGIN);
        // These assignments overwrite every credential field and write null for absent keys. For
        // example, a call carrying only AUTH_TOKEN leaves _userName, _passWord and _msisdn null.
        user._passWord = (String) inputParam.get(AccountParameterKey.PASSWORD);
        user._msisdn = (String) inputParam.get(AccountParameterKey.MSISDN);
        user._authToken = (String) inputParam.get(AccountParameterKey.AUTH_TOKEN);
        

        DeviceServiceApi.sendCommand(context, "UserDirectoryManager", aIntent);
    }

    /**
     * Notify the observers of a new state.
     *
     * @param newState the new state
     * @param params the params
     * @throws UserDirectoryException the exception
     */
    public final void notifyState(UserState newState, Map<UserStateKey, Object> params) throws UserDirectoryException {
        if (debug) {
            Log.d(CoreConfig.logTag, "DefaultUserDirectory - notifyState - State=" + newState);
        }

        // Only the state is required. params may be null, as in the NONE notification sent from
        // MyResultReceiver.
        if (newState == null) {
            Log.e(CoreConfig.logTag, "DefaultUserDirectory - notifyState invalid parameter");
            throw new UserDirectoryException(3);
        }
        
        // Only a SET_AUTHENTICATION state ends the pending window, and other states leave the flag
        // as it is. The flag is cleared before observers run, so an observer that calls
        // setAuthentication during this notification leaves it set again.
        if (newState == UserState.SET_AUTHENTICATION && authenticationPending )
        {
            this.authenticationPending = false;
            if (debug) {
                Log.d(CoreConfig.logTag, "DefaultUserDirectory - notifyState - reset = _bSetAuthentication"+ this.authenticationPending);
            }
        }
        
        observers.notifyObservers(newState, params);
    }

    /**
     * Called once the service is started and the user parameters are known;
     * registers the receiver of user parameter updates.
     */
    void onServiceStartedAndInitialized() {
        if (debug) {
            Log.d(CoreConfig.logTag, "DefaultUserDirectory - onServiceStartedAndInitialized");
        }

        // serviceObservers comes from BAbstractApiInstance. They are notified on every call,
        // whereas the receiver below is registered only once.
        serviceObservers.notifyServiceStartedObservers();

        // The receiverRegistered guard means repeated replies to MyResultReceiver do not create
        // and register another UpdateUserReceiver. releaseResources resets it so that a later
        // start can register again.
        if (!receiverRegistered) {
            updateUserReceiver = new UpdateUserReceiver(this);
            // The action string is built by DeviceServiceApi.getAction from the context.
            // UpdateUserReceiver.onReceive builds the same string to match incoming intents.
            IntentFilter updateFilter = new IntentFilter(DeviceServiceApi.getAction(context, "api.userdirectory.impl.DefaultUserDirectory.updateUserParameters"));
            // Context.RECEIVER_NOT_EXPORTED only exists from TIRAMISU on, so older devices use the
            // two-argument overload. With the flag, the receiver does not take broadcasts sent by
            // other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(updateUserReceiver, updateFilter, Context.RECEIVER_NOT_EXPORTED); // receive update of authentication state
            } else {
                context.registerReceiver(updateUserReceiver, updateFilter); // receive update of authentication state
            }
            receiverRegistered = true;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.vallevel.api.impl.BAbstractApiInstance#releaseResources()
     */
    @Override
    protected final void releaseResources() {
        if (debug) {
            Log.d(CoreConfig.logTag, "DefaultUserDirectory - close");
        }
   
        // Marking serviceObservers not started and dropping storage means retrieveStorage returns
        // null until a new reply or event sets it again.
        serviceObservers.started = false;

        storage = null;

        // Unregistering is done only when a receiver was actually registered, because
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        if (receiverRegistered && updateUserReceiver!=null) {
            context.unregisterReceiver(updateUserReceiver);
            receiverRegistered = false;
            updateUserReceiver = null;
        }

        // observers is still null if initialize never ran, hence the check.
        if (observers != null) {
            observers.clear();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.vallevel.api.impl.IReceiverEvent#onEventReceived(android
     * .content.Intent)
     */
    public final void onEventReceived(Intent intent) {
        if (debug) {
            Log.d(CoreConfig.logTag, "DefaultUserDirectory - UserDirectoryReceiver - onReceiveEvent");
        }
        // Intents whose verb is missing or different are ignored entirely. The verb is matched
        // without regard to case.
        String verb = intent.getStringExtra("user_directory_verb");

        if (!TextUtils.isEmpty(verb) && verb.equalsIgnoreCase("verb_event_user_directory")) {

            // Missing extras default to state 0 and error code -1. Both values are passed through
            // UserDirectoryApiTools before observers see them.
            int userStateServiceI = intent.getIntExtra("userdirectory_state", 0);
            int userReturnCode = intent.getIntExtra("userdirectory_error_code", -1);
            String responseValue = intent.getStringExtra("userdirectory_reponsevalue");

            //Setting storage
            UserStorage storageUDir = null;
            // Unmarshalling the storage parcel can throw. The exception is logged and storageUDir
            // stays null, so the event is still delivered, only without STORAGE.
            try {
                storageUDir = intent.getParcelableExtra("userdirectory_storage");
            }
            catch (Exception e)
            {
                Log.e(CoreConfig.logTag, "DefaultUserDirectory - UserDirectoryReceiver - onReceiveEvent", e);
            }
            
            // A missing extra gives false for both flags.
            Boolean dataOnServer = intent.getBooleanExtra("userdirectory_data_on_server", false);
            Boolean isNewDevice = intent.getBooleanExtra("userdirectory_new_device", false);

            Map<UserStateKey, Object> resultInfo = new HashMap<UserStateKey, Object>();
            // ERROR_CODE, RESPONSE_VALUE, DATA_ON_SERVER, NEW_DEVICE and REMOTE_ACCOUNTS are
            // always put, even with null values. STORAGE is added below only when conversion
            // succeeds.
            resultInfo.put(UserStateKey.ERROR_CODE, UserDirectoryApiTools.getUserRetCode(userReturnCode));
            resultInfo.put(UserStateKey.RESPONSE_VALUE, responseValue);
            resultInfo.put(UserStateKey.DATA_ON_SERVER, dataOnServer);
            resultInfo.put(UserStateKey.NEW_DEVICE, isNewDevice);
            
            List<Parcelable> remoteAccountList = intent.getParcelableArrayListExtra("userdirectory_list_remoteaccounts");
            resultInfo.put(UserStateKey.REMOTE_ACCOUNTS, remoteAccountList);
            
            List<UserDirectoryDeviceAgent> deviceList = intent.getParcelableArrayListExtra("userdirectory_list_device");
            
            // An event without storage leaves the field's previous value in place. An event whose
            // storage converts to null sets the field to null and adds no STORAGE entry.
            if (storageUDir!=null)
            {
                storage = UserDirectoryApiTools.getStorage(storageUDir);
                if (storage!=null)
                {
                    resultInfo.put(UserStateKey.STORAGE, storage);
                }
            }


            // SETTING DEVICES INFO
            devices.clear();

            // The device list is cleared on every matching event. An event without a device list
            // therefore leaves getDevices empty, and entries that fail conversion are logged and
            // dropped. getDevices hands out this same list object, so a caller holding it sees the
            // clearing and refilling.
            if (deviceList != null) {
                for (int i = 0; i < deviceList.size(); i++) {
                    UserDirectoryDeviceAgent deviceInfoUDir = deviceList.get(i);
                    Device deviceInfo = UserDirectoryApiTools.getDevice(deviceInfoUDir);
                    if (deviceInfo != null) {
                        devices.add(deviceInfo);
                    } else {
                        Log.e(CoreConfig.logTag, "DefaultUserDirectory - UserDirectoryReceiver - onReceiveEvent - cannot get device information");
                    }
                }
            } else {
                if (debug) {
                    Log.d(CoreConfig.logTag, "DefaultUserDirectory - UserDirectoryReceiver - onReceiveEvent - no information on devices available");
                }
            }

            // A UserDirectoryException from notifyState, for instance when the mapped state is
            // null, is logged and not rethrown. Storage and devices have already been updated by
            // then.
            try {
                notifyState(UserDirectoryApiTools.getUserState(userStateServiceI), resultInfo);
            } catch (UserDirectoryException e) {
                Log.e(CoreConfig.logTag, "DefaultUserDirectory - UserDirectoryReceiver - onReceive", e);
            }
        }

    }

    /** {@inheritDoc} */
    @Override
    public void logout() throws UserDirectoryException 
    {
        if (CoreConfig.DEBUG) 
        {
            Log.d(CoreConfig.logTag, "DefaultUserDirectory - logout");
        }
        

        // Logout does not clear the local user or authenticationState; these change only through
        // later service replies or broadcasts.
        Intent aIntent = new Intent().putExtra("com.vallevel.service.command", "service.user.command.logout");
        
        DeviceServiceApi.sendCommand(context, "UserDirectoryManager", aIntent);
    }

    /** {@inheritDoc} */
    @Override
    public AuthenticationState getAuthenticationState() 
    {
        if (CoreConfig.DEBUG) 
        {
            Log.d(CoreConfig.logTag, "DefaultUserDirectory - getAuthenticationState - State = "  + authenticationState);
        }
        // Returns the cached value without asking the service. It stays NONE until
        // MyResultReceiver or UpdateUserReceiver sets it.
        return authenticationState;
    }

    /** {@inheritDoc} */
    @Override
    public void onServiceStarted() 
    {
        if (debug) {
            Log.d(CoreConfig.logTag, "DefaultUserDirectory - onServiceStarted");
        }
        
        // The handler was created with the constructing thread's Looper, so onReceiveResult runs
        // on that thread.
        MyResultReceiver mReceiver = new MyResultReceiver(this, handler);       
        
        Intent aIntent = new Intent().putExtra("com.vallevel.service.command", "service.user.command.updateuserparameters");
        // ResultReceiver is Parcelable, so it can travel as an intent extra. The service replies
        // to this request through it rather than through a broadcast.
        aIntent.putExtra("result_receiver_param", mReceiver);

        DeviceServiceApi.sendCommand(context, "UserDirectoryManager", aIntent);        
    }

    /** {@inheritDoc} */
    @Override
    public User getUser() throws UserDirectoryException 
    {
        // Returns the live User object, whose fields change with setAuthentication and with
        // service updates.
        return user;
    }

    /** {@inheritDoc} */
    @Override
    public void requestSmsCode() throws UserDirectoryException 
    {
        if (CoreConfig.DEBUG) 
        {
            Log.d(CoreConfig.logTag, "DefaultUserDirectory - createAccount");
        }
        
        Intent aIntent = new Intent().putExtra("com.vallevel.service.command", "service.user.command.requestsmscode");
        DeviceServiceApi.sendCommand(context, "UserDirectoryManager", aIntent);
    }

    /** {@inheritDoc} */
    @Override
    public List<Device> getDevices() 
    {
        if (CoreConfig.DEBUG) 
        {
            Log.d(CoreConfig.logTag, "DefaultUserDirectory - getDevices");
        }
        // Returns the live list that onEventReceived clears and refills, not a copy.
        return devices;
    }

    /** {@inheritDoc} */
    @Override
    public Storage retrieveStorage(boolean byServer) throws UserDirectoryException
    {
        if (CoreConfig.DEBUG) 
        {
            Log.d(CoreConfig.logTag, "DefaultUserDirectory - retrieveStorage");
        }
        
        // With byServer false only the cached value is returned. With true the service is also
        // asked, but the value returned is still the cached one, not the refreshed one.
        if (byServer) {
            Intent intent = new Intent().putExtra("com.vallevel.service.command", "service.user.command.retievestorage");
            DeviceServiceApi.sendCommand(context, "UserDirectoryManager", intent);
        }
        return storage;
    }

    /** {@inheritDoc} */
    @Override
    public void retrieveRemoteAccounts() throws UserDirectoryException {
        if (CoreConfig.DEBUG) 
        {
            Log.d(CoreConfig.logTag, "DefaultUserDirectory - retrieveRemoteAccounts");
        }
        
        Intent intent = new Intent().putExtra("com.vallevel.service.command", "service.user.command.retieveremoteaccounts");
        DeviceServiceApi.sendCommand(context, "UserDirectoryManager", intent);
    }

    /**  {@inheritDoc} */
    @Override
    public void setPushToken(String a_Token) throws UserDirectoryException 
    {
        if (CoreConfig.DEBUG) 
        {
            Log.d(CoreConfig.logTag, "DefaultUserDirectory - setPushToken");
        }

        Intent intent = new Intent().putExtra("com.vallevel.service.command", "service.user.command.setpsuhtoken");
        // The token is not validated, so a null or empty token is sent as it is.
        intent.putExtra("service.userdirectory.param.pushtoken", a_Token);
        DeviceServiceApi.sendCommand(context, "UserDirectoryManager", intent);
    }
    
    

    /**
     * Receives the service's reply to the updateuserparameters command that onServiceStarted
     * sends, and completes initialization from it.
     */
    @SuppressLint("ParcelCreator")
    public static class MyResultReceiver extends ResultReceiver {
            final DefaultUserDirectory directory;
        
            public MyResultReceiver(DefaultUserDirectory directory, Handler handler) {
                super(handler);
                this.directory = directory;
            }

            /*
             * (non-Javadoc)
             * 
             * @see android.os.ResultReceiver#onReceiveResult(int, android.os.Bundle)
             */
            @Override
            protected void onReceiveResult(int a_ResultCode, Bundle resultData) {
                if (DefaultUserDirectory.debug) {
                    Log.d(CoreConfig.logTag, "DefaultUserDirectory - onReceiveResult - a_ResultCode = " + a_ResultCode);
                }

                try {
                    // Only result code 1 with a bundle updates state and sets initialized. Any
                    // other reply skips to the initialized check, so once an earlier reply has
                    // initialized the instance, later replies still call
                    // onServiceStartedAndInitialized.
                    if ((a_ResultCode == 1) && (resultData != null)) {
                        UserDirectoryManager$AuthenticationState authenticationStateUDir = (UserDirectoryManager$AuthenticationState) resultData
                                .getSerializable("authentication_state_param");

                        // A missing state is treated as NONE before it is mapped to the public
                        // enum.
                        if (null == authenticationStateUDir) {
                            authenticationStateUDir = UserDirectoryManager$AuthenticationState.NONE;
                        }

                        directory.authenticationState = UserDirectoryApiTools.getAuthenticationState(authenticationStateUDir);
             
                        // notify to all observers we have no more state received
                        try {
                            // Observers receive NONE before credentials and storage are copied, so
                            // a getUser or retrieveStorage call inside the callback still sees the
                            // previous values.
                            directory.notifyState(UserState.NONE, null);
                        } catch (UserDirectoryException e) {
                            Log.e(CoreConfig.logTag, "DefaultUserDirectory - onReceive - error while sending NONE state.", e);
                        }

                        if (DefaultUserDirectory.debug) {
                            Log.i(CoreConfig.logTag, "DefaultUserDirectory - onReceiveResult - Code RECEIVER_RESULT_CODE_AUTHENTICATION_STATE - State = " + " - Authentication State = " + directory.authenticationState);
                        }
                    
                        // While a setAuthentication call is pending, the credentials from the
                        // service are discarded so the locally set values are kept. Storage is
                        // still replaced below.
                        if (!directory.authenticationPending) {
                            //remote update
                            directory.user._userName = resultData.getString("authentication_state_login");
                            directory.user._passWord = resultData.getString("authentication_state_pwd");
                            directory.user._msisdn = resultData.getString("authentication_state_msisdn");
                            directory.user._authToken = resultData.getString("authentication_state_token");
                        }
                    
                        // Set storage
                        UserStorage storageUDir = resultData.getParcelable("storage_param");
                        // Storage is replaced unconditionally with whatever getStorage returns,
                        // even when the bundle holds no storage parcel.
                        directory.storage = UserDirectoryApiTools.getStorage(storageUDir);

                        // This is the only place initialized becomes true. It is what allows the
                        // receiver registration in onServiceStartedAndInitialized.
                        directory.initialized = true;
                    }

                    if (directory.initialized) {
                        directory.onServiceStartedAndInitialized();
                    }
                
                } catch (Exception e) {
                    // Any exception, such as a ClassCastException from the serializable cast, is
                    // logged and swallowed. The remaining steps are skipped, so initialized may
                    // stay false.
                    Log.e(CoreConfig.logTag, "DefaultUserDirectory - onReceiveResult - Exception", e);
                }
            }

        }

    /**
     * Applies later user-parameter broadcasts directly to the directory's fields without notifying
     * observers.
     */
    static class UpdateUserReceiver extends BroadcastReceiver
        {
            final DefaultUserDirectory directory;
        
            UpdateUserReceiver(DefaultUserDirectory directory) {
                this.directory = directory;
            }

            /*
             * (non-Javadoc)
             * 
             * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
             */
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DefaultUserDirectory.debug) {
                    Log.d(CoreConfig.logTag, "DefaultUserDirectory - UpdateUserReceiver - onReceive intent " + intent.getAction());
                }
                try {

                    // An intent with no action makes getAction return null, and the resulting
                    // NullPointerException is caught and logged below.
                    if (intent.getAction().equalsIgnoreCase(DeviceServiceApi.getAction(context, "api.userdirectory.impl.DefaultUserDirectory.updateUserParameters"))) {
                    
                        AuthenticationState authenticationStateUDir;
                    
                        // Unlike MyResultReceiver, this receiver does not check
                        // authenticationPending, so a broadcast always overwrites the credentials.
                        UserDirectoryManager$AuthenticationState authenticationState = (UserDirectoryManager$AuthenticationState) intent.getSerializableExtra("authentication_state_param");
                    
                        if (null == authenticationState) {
                            authenticationState = UserDirectoryManager$AuthenticationState.NONE;
                        }
                    
                        authenticationStateUDir = UserDirectoryApiTools.getAuthenticationState(authenticationState);
                    
                        //Local update
                        directory.authenticationState = authenticationStateUDir;
                        if (DefaultUserDirectory.debug) {
                            Log.d(CoreConfig.logTag, "DefaultUserDirectory - onReceive - Action UPDATE_USER_PARAMETERS - State = " + " - Authentication State = " + directory.authenticationState);
                        }

                        // Missing extras set the matching user fields to null.
                        directory.user._userName = intent.getStringExtra("authentication_state_login");
                        directory.user._passWord = intent.getStringExtra("authentication_state_pwd");
                        directory.user._msisdn = intent.getStringExtra("authentication_state_msisdn");
                        directory.user._authToken = intent.getStringExtra("authentication_state_token");
                    
                        // Set storage
                        UserStorage storageUDir = intent.getParcelableExtra("storage_param");
                        // Storage is replaced on every matching broadcast, including with whatever
                        // getStorage returns for a missing parcel.
                        directory.storage = UserDirectoryApiTools.getStorage(storageUDir);
                    }

                } catch (Throwable e) {
                    // Catching Throwable means no error from this receiver, including Errors,
                    // propagates to the broadcast dispatcher.
                    Log.e(CoreConfig.logTag, "DefaultUserDirectory - UpdateUserReceiver - Throwable", e);
                }
            }
        }
}
