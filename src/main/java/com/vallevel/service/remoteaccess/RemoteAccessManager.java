/*
 * Handles the refresh-contact-activity command by passing the base URL, the contacts service URL
 * and three period strings from the intent to a request helper. When a response of request type 11
 * comes back, it rebuilds three RemoteAccessContactActivity entries from shared preferences,
 * attaches stored icon URIs by day comparison, and broadcasts them. onCreate must run first: it
 * resolves share objects from the map, creates the preferences manager and helper, subscribes to
 * user-directory commands and restores the device id. User-directory results wipe the stored state
 * on account creation or logout and persist the device id. onDestroy unregisters listeners, closes
 * the helper and drops the context.
 */
package com.vallevel.service.remoteaccess;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractServiceComponent;
import com.vallevel.service.DeviceServiceApi;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.ShareObject;
import com.vallevel.service.credentials.CredentialsManager;
import com.vallevel.service.pushnotification.PushNotificationManager;
import com.vallevel.service.remoteaccess.request.helper.RemoteAccessRequestHelper;
import com.vallevel.service.request.BAbstractRequestHelper;
import com.vallevel.service.request.RequestManager$RequestManagerShareObject;
import com.vallevel.service.request.connector.IResponse;
import com.vallevel.service.userdirectory.IUserDirectoryListener;
import com.vallevel.service.userdirectory.IUserShareObject;
import com.vallevel.tools.DateTools;
import com.vallevel.tools.SharedPreferencesManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as credentials listener, user-directory subscriber and the helper's response
 * receiver in onCreate.
 */
public class RemoteAccessManager extends BAbstractServiceComponent implements CredentialsManager.ICredentialsListener, BAbstractRequestHelper.IResponseReceiver, IUserDirectoryListener {

    private static final String TAG = "RemoteAccessManager - ";

    /**
     * Public and non-final so it can be toggled at runtime; it gates the verbose logs, while
     * cleanService and setContactActivityIconUri use CoreConfig.DEBUG instead.
     */
    public static boolean LOCAL_DEBUG = false;

    public static final String PARAM_RESULT_RECEIVER = "remotecontact_resultreceiver";
    public static final String PARAM_REFRESH_FILTER = "refresh_param_filter";

    public static final String VERB_EVENT = "verb_event_remote_contacts";

    public static final String PARAM_ID = "RemoteAccess_id";
    public static final String PARAM_RETCODE = "RemoteAccess_retcode";
    public static final String PARAM_VERB_EVENT = "RemoteAccess_verb";

    /**
     * Suffixes appended to a prefix to form preference keys, e.g. QRETRIEVE_PERIOD2 + PREF_DATE
     * gives qRetrievePeriod2_PREF_DATE.
     */
    public static String PREF_DATE = "_PREF_DATE";
    public static String PREF_ICONURI = "_PREF_ICONURI";
    public static String PREF_ICONETAG = "_PREF_ICONETAG";
    public static String PREF_CONTENTRANGE = "_PREF_CONTENTRANGE";

    /**
     * Each period prefix yields one entry of the result list; QRETRIEVE_6 keys carry an index 1 or
     * 2 after the suffix, e.g. qRetrieve6_PREF_ICONURI2.
     */
    public static String QRETRIEVE_PERIOD1 = "qRetrievePeriod1";
    public static String QRETRIEVE_PERIOD2 = "qRetrievePeriod2";
    public static String QRETRIEVE_PERIOD3 = "qRetrievePeriod3";
    public static String QRETRIEVE_6 = "qRetrieve6";

    /**
     * Stores the device id persisted on a successful setdeviceid result and read back in onCreate.
     */
    private static final String PREFS_DEVICE_ID = "prefdeviceid";
    public static final String PREFS_COLLECTION_ETAG = "prefscollectionetag";
    public static final String PREFS_SERVICE_URL = "prefsericerurl";
    public static final String PREFS_FILE_NAME = "remoteaccessmanagerprefsfile";

    public static final String NAME = "RemoteAccessManager";

    protected Context _context;
    protected String _appId;
    protected boolean _credentialsValidated;

    /**
     * -1 until set; cleanService returns it to -1, while onCreate loads 0 when no id was stored.
     */
    private int _deviceId = -1;
    private boolean _cleanServiceInProgress = false;
    private SharedPreferencesManager _sharedPreferencesManager = null;
    private RemoteAccessRequestHelper _requestHelper = null;
    /**
     * Cleared and refilled on each successful type 11 response, and passed as-is into the
     * broadcast intent.
     */
    private ArrayList<RemoteAccessContactActivity> _contactActivities = new ArrayList<RemoteAccessContactActivity>();

    private IUserShareObject _userDirectoryShareObject = null;
    protected CredentialsManager.CredentialsShareObject _credentialsShareObject = null;
    protected RequestManager$RequestManagerShareObject _requestManagerShareObject = null;
    protected PushNotificationManager.PushNotificationManagerShareObject _pushNotificationManagerShareObject = null;
    /* Output parameters. */
    public static final String OUTPUT_PARAM_STATE = "RemoteAccess_state";
    public static final String OUTPUT_PARAM_ERROR_CODE = "RemoteAccess_error_code";
    public static final String OUTPUT_PARAM_RESPONSE_VALUE = "RemoteAccess_reponsevalue";
    public static final String OUTPUT_PARAM_RESPONSE_VALUE_LIST = "RemoteAccess_reponsevalue_list";

    public static final String OUTPUT_PARAM_RESPONSE_VALUE_LIST_SIZE = "RemoteAccess_reponsevalue_list_size";

    public static final String SERVICE_URL = "ServiceUrl";
    public static final int NO_ERROR = 0;
    public static final int STATE_REFRESH_CONTACT_ACTIVITY_END = 1;

    /* Input parameters. */
    public final static String INPUT_PARAM_DATE_PERIOD1 = " INPUT_PARAM_DATE_PERIOD1";
    public final static String INPUT_PARAM_DATE_PERIOD2 = " INPUT_PARAM_DATE_PERIOD2";
    public final static String INPUT_PARAM_DATE_PERIOD3 = " INPUT_PARAM_DATE_PERIOD3";

    public static final String INPUT_PARAM_REFRESH_FILTER = "service.RemoteAccess.param.refresh_filter";
    public static final int RECEIVER_RESULT_CODE_AUTHENTICATION_STATE = 1;


    @Override
    public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters serviceParametersConfig, Map<String, ShareObject> shareObjectMap) {
        // Base setup runs before any field of this class is assigned.
        super.onCreate(serviceManager, serviceParametersConfig, shareObjectMap);

        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, TAG + "onCreate " + this);
        }
        _context = serviceManager.getContext();

        _appId = _context.getPackageName();
        _cleanServiceInProgress = false;
        _sharedPreferencesManager = new SharedPreferencesManager(_context, PREFS_FILE_NAME);
        // Map.get yields null for a missing key; later uses check these for null, apart from the
        // request helper.
        _userDirectoryShareObject = (IUserShareObject) shareObjectMap.get("IUserShareObject");
        _credentialsShareObject = (CredentialsManager.CredentialsShareObject) shareObjectMap.get("CredentialsShareObject");
        _requestManagerShareObject = (RequestManager$RequestManagerShareObject) shareObjectMap.get("RequestShareObject");
        // Passing this makes responses arrive in onResponseReceived.
        _requestHelper = new RemoteAccessRequestHelper(_context, _requestManagerShareObject, this);
        if (_credentialsShareObject != null) {
            // Cached once here, since onValidationChanged has an empty body and never updates it.
            _credentialsValidated = _credentialsShareObject.isValidated();
        }
        _pushNotificationManagerShareObject = (PushNotificationManager.PushNotificationManagerShareObject) shareObjectMap.get("PushNotificationManagerShareObject");
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, TAG + "registerContentObserver");
        }

        if (_userDirectoryShareObject != null) {
            // Four commands are subscribed; onUserDirectoryResult acts on createaccount,
            // setdeviceid and logout, and ignores statesetfirstuseend.
            _userDirectoryShareObject.subscribe("service.user.command.createaccount", this);
            _userDirectoryShareObject.subscribe("service.user.command.statesetfirstuseend", this);
            _userDirectoryShareObject.subscribe("service.user.command.setdeviceid", this);
            _userDirectoryShareObject.subscribe("service.user.command.logout", this);
        }
        if (_credentialsShareObject != null) {
            _credentialsShareObject.registerListener(this);
        }

        // Restores the id persisted by onUserDirectoryResult; the default is 0 when nothing was
        // stored.
        setDeviceId(_sharedPreferencesManager.getInt(PREFS_DEVICE_ID, 0));

    }

    @Override
    public void onDestroy() {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, TAG + "onDestroy");
        }

        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, TAG + "unregisterContentObserver");
        }

        // Listeners are removed first, then the helper is closed, then the preferences and context
        // are released.
        if (_userDirectoryShareObject != null) {
            _userDirectoryShareObject.unsubscribe("service.user.command.createaccount", this);
            _userDirectoryShareObject.unsubscribe("service.user.command.setdeviceid", this);
            _userDirectoryShareObject.unsubscribe("service.user.command.logout", this);
            _userDirectoryShareObject = null;
        }
        if (_credentialsShareObject != null) {
            _credentialsShareObject.unregisterListener(this);
            _credentialsShareObject = null;
        }

        if (_requestHelper != null) {
            _requestHelper.close();
            _requestHelper = null;
        }

        _userDirectoryShareObject = null;
        _credentialsShareObject = null;
        _pushNotificationManagerShareObject = null;
        _sharedPreferencesManager = null;
        _context = null;
    }

    @Override
    public void onNewCommand(Intent intent) {
        if (intent != null) {
            // The command name travels in the intent extra com.vallevel.service.command; only one
            // command is recognised.
            String command = intent.getStringExtra("com.vallevel.service.command");
            // check the command
            if (TextUtils.equals(command,
                    "service.impl.RemoteAccessManager.command.refreshcontactactivity")) {
                if (LOCAL_DEBUG) {
                    Log.d(CoreConfig.logTag, TAG + "onNewCommand " + "- COMMAND_REFRESH_CONTACT_ACTIVITY");
                }
                // Without a user directory or a non-empty contacts service URL, the branch only
                // logs an error; no request is sent and no result is broadcast.
                if (_userDirectoryShareObject != null && !TextUtils.isEmpty(_userDirectoryShareObject
                        .getServiceUrl(IUserShareObject.TypeService.ADDRESSBOOK_CONTACTS))) {
                    // check the date of the last retrieve
                    if (_sharedPreferencesManager != null) {
                        // get the first date if exists
                        String date = _sharedPreferencesManager.getString(QRETRIEVE_PERIOD1 + PREF_DATE, "");
                        if (!TextUtils.isEmpty(date)) {
                            try {
                                Calendar lastRetrieveDate = Calendar.getInstance();
                                lastRetrieveDate.setTimeInMillis(DateTools.parseIsoDateTime(date));

                                // Only the day of year is compared. For example, a stored date on
                                // day 120 with today on day 121 triggers the removal. A stored
                                // date on the same day of an earlier year counts as today.
                                if (DateTools.getDayOfYear() != lastRetrieveDate.get(Calendar.DAY_OF_YEAR)) {
                                    // last retrieve was on another day: drop the stored periods
                                    _sharedPreferencesManager.remove(QRETRIEVE_PERIOD1);
                                    _sharedPreferencesManager.remove(QRETRIEVE_PERIOD2);
                                    _sharedPreferencesManager.remove(QRETRIEVE_PERIOD3);
                                    _sharedPreferencesManager.commit();
                                }
                            } catch (ParseException e) {
                                // A parse failure is only logged; the request below is still sent.
                                e.printStackTrace();
                            }
                        }
                    }

                    // Period strings come straight from the intent, null when an extra is absent;
                    // the outcome arrives asynchronously in onResponseReceived.
                    _requestHelper.refreshContactActivity(_userDirectoryShareObject.getBaseUrl(),
                            _userDirectoryShareObject
                                    .getServiceUrl(IUserShareObject.TypeService.ADDRESSBOOK_CONTACTS),
                            intent.getStringExtra(INPUT_PARAM_DATE_PERIOD1),
                            intent.getStringExtra(INPUT_PARAM_DATE_PERIOD2),
                            intent.getStringExtra(INPUT_PARAM_DATE_PERIOD3));
                } else {
                    Log.e(CoreConfig.logTag,
                            TAG + "onNewCommand " + "- COMMAND_REFRESH_CONTACT_ACTIVITY  no service url");

                }
            } else {
                Log.e(CoreConfig.logTag, TAG + "onNewCommand " + "- UNKNOWN COMMAND");
            }
        }
    }

    @Override
    public boolean backGroundRequired() {
        return false;
    }

    @Override
    public List getDatabaseComponents() {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, TAG + "getDatabaseComponents");
        }
        return null;
    }

    @Override
    public ShareObject getShareObject() {
        // Returns null, so this component publishes no share object of its own.
        return null;
    }

    /**
     * Called for createaccount and logout results; it resets the in-memory device id and asks the
     * preferences manager to clear and commit, which covers every key this class writes.
     */
    private void cleanService() {
        if (CoreConfig.DEBUG) {
            Log.d(CoreConfig.logTag, TAG + "cleanService ");
        }
        // The flag is set and reset within this synchronous call, so a second call is skipped only
        // while the first is still running.
        if (!_cleanServiceInProgress) {
            _cleanServiceInProgress = true;

            _deviceId = -1;
            if (_sharedPreferencesManager != null) {
                _sharedPreferencesManager.clear();
                _sharedPreferencesManager.commit();
            }

            _cleanServiceInProgress = false;
        } else {
            if (LOCAL_DEBUG) {
                Log.w(CoreConfig.logTag, TAG + "cleanService already in progress");
            }
        }
    }

    @Override
    public final void onUserDirectoryResult(String command, int resultCode, String responseValue) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, TAG + "onCommand - Command = " + command + " RetCode = " + resultCode
                    + " ResponseValue = " + responseValue);
        }
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, TAG + "onCommand - Command = " + command + " RetCode = " + resultCode
                    + " ResponseValue = " + responseValue);
        }
        if (command != null) {
            if (command.equalsIgnoreCase("service.user.command.createaccount")) {
                cleanService();
            } else if (command.equalsIgnoreCase("service.user.command.setdeviceid")) {
                // Acts only on result code 0 with a non-empty value, which must be a decimal
                // integer, since parseInt throws NumberFormatException otherwise. For example,
                // "42" sets _deviceId to 42 and stores it under prefdeviceid.
                if (resultCode == 0 && !TextUtils.isEmpty(responseValue)) {
                    setDeviceId(Integer.parseInt(responseValue));
                    _sharedPreferencesManager.putInt(PREFS_DEVICE_ID, _deviceId);
                    _sharedPreferencesManager.commit();
                }
            } else if (command.equalsIgnoreCase("service.user.command.logout")) {
                cleanService();
            }
        }
    }

    /**
     * Builds the event intent: state and error code are always set, the response value only when
     * non-empty, and the list only when non-null.
     */
    private void sendResult(int state, int retCode, String responseValue,
                            ArrayList<RemoteAccessContactActivity> contactActivityList) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, TAG + "sendResult" + " state=" + state + " retcode=" + retCode);
        }
        Intent deviceServiceApiIntent = new Intent();
        deviceServiceApiIntent.putExtra(OUTPUT_PARAM_STATE, state);
        deviceServiceApiIntent.putExtra(OUTPUT_PARAM_ERROR_CODE, retCode);
        if (!TextUtils.isEmpty(responseValue)) {
            deviceServiceApiIntent.putExtra(OUTPUT_PARAM_RESPONSE_VALUE, responseValue);
        }
        if (contactActivityList != null) {
            deviceServiceApiIntent.putParcelableArrayListExtra(OUTPUT_PARAM_RESPONSE_VALUE_LIST, contactActivityList);
        }
        // _apiLauncherClass is inherited from the base component.
        deviceServiceApiIntent.putExtra("ApiLauncherClass", _apiLauncherClass);
        deviceServiceApiIntent.putExtra(PARAM_VERB_EVENT, VERB_EVENT);
        // Delivered through DeviceServiceApi with the send_api_event action, tagged with
        // VERB_EVENT so receivers can route it.
        DeviceServiceApi.sendBroadcast(_context, "send_api_event", deviceServiceApiIntent);
    }

    private void setDeviceId(int deviceId) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, TAG + "setDeviceId " + deviceId);
        }
        _deviceId = deviceId;
    }

    @Override
    public final void onCredentialsChanged(String newLogin, String newPassword, String newAuth) {
    }

    @Override
    public final void onValidationChanged(boolean validated) {
    }

    @Override
    public void onResponseReceived(IResponse iResponse) {
        if (iResponse == null) {
            Log.e(CoreConfig.logTag, TAG + "onResponseReceived error: response is null");
        } else {
            switch (iResponse.getRequestType()) {
                // Only request type 11 is handled; responses of any other type are ignored
                // silently.
                case 11:
                    if (iResponse.getStatus() == 0) {

                        // The list is rebuilt entirely from stored preferences; from the response,
                        // only its status and response value are used.
                        _contactActivities.clear();

                        RemoteAccessContactActivity contactActivity = new RemoteAccessContactActivity(_sharedPreferencesManager,
                                QRETRIEVE_PERIOD1);
                        _contactActivities.add(contactActivity);
                        contactActivity = new RemoteAccessContactActivity(_sharedPreferencesManager, QRETRIEVE_PERIOD2);
                        _contactActivities.add(contactActivity);
                        contactActivity = new RemoteAccessContactActivity(_sharedPreferencesManager, QRETRIEVE_PERIOD3);
                        _contactActivities.add(contactActivity);

                        // Indices 1 and 2 read qRetrieve6_PREF_DATE1/2 and the matching icon URI;
                        // an entry with an empty date is skipped.
                        for (int index = 1; index <= 2; index++) {
                            String contactIconIsoDate = _sharedPreferencesManager.getString(QRETRIEVE_6 + PREF_DATE + index, "");
                            if (!TextUtils.isEmpty(contactIconIsoDate)) {
                                String contactIconUri = _sharedPreferencesManager.getString(QRETRIEVE_6 + PREF_ICONURI + index, "");
                                setContactActivityIconUri(contactIconIsoDate, contactIconUri);

                            }
                        }
                        // On this path the status is 0, so the error code sent equals NO_ERROR.
                        sendResult(STATE_REFRESH_CONTACT_ACTIVITY_END, iResponse.getStatus(), iResponse.getResponseValue(),
                                _contactActivities);


                    } else {
                        Log.e(CoreConfig.logTag,
                                TAG + "onResponseReceived error: response:" + iResponse.getErrorType());
                        // On failure the error type becomes the error code, with no value and no
                        // list.
                        sendResult(STATE_REFRESH_CONTACT_ACTIVITY_END, iResponse.getErrorType(), null, null);
                    }
                    break;
            }
        }

    }

    /**
     * Appends the icon URI to every period whose date falls on the same day of year as the icon
     * date or earlier.
     */
    private void setContactActivityIconUri(String contactIconIsoDate, String contactIconUri) {
        Calendar contactIconDate = Calendar.getInstance();
        Calendar contactActivityDate = Calendar.getInstance();
        try {
            // If parsing fails, contactIconDate keeps the current time, so the comparison uses
            // today.
            contactIconDate.setTimeInMillis(DateTools.parseIsoDateTime(contactIconIsoDate));
        } catch (ParseException e) {
            Log.e(CoreConfig.logTag, TAG + "setContactActivityIconUri setTimeInMillis: " + e);
        }
        for (RemoteAccessContactActivity contactActivity : _contactActivities) {
            contactActivityDate.setTimeInMillis(contactActivity.date);
            // Day-of-year difference only, ignoring the year. Icon day 40 against activity day 38
            // gives 2, so the URI is added; against day 42 it gives -2, so it is skipped. An icon
            // on 2 January against an activity on 31 December gives a large negative value, so it
            // is skipped.
            int diff = contactIconDate.get(Calendar.DAY_OF_YEAR) - contactActivityDate.get(Calendar.DAY_OF_YEAR);

            if (CoreConfig.DEBUG) {
                Log.d(CoreConfig.logTag, TAG + "setContactActivityIconUri diff day: " + diff);
            }

            // An activity whose date stayed 0 reads as 1 January at the epoch, so on most days of
            // the year it still receives the URI.
            if (diff >= 0) {
                contactActivity.iconUris.add(contactIconUri);
            }
        }

    }

}
