/*
 * Turns user-directory operations into requests queued through the machinery inherited from
 * BAbstractRequestHelper. Each public method optionally logs, then derives an operation id from
 * its request type plus a chosen set of key strings. It then calls insertRequest with this
 * helper's UserDirectoryRequestFactory, the same type code, a number, five string slots, five ints
 * fixed at -1 and an optional Bundle. Simple reads put a URL in the first string slot.
 * Device-agent, provisioning and account calls leave the slots null and carry their fields in the
 * Bundle instead. The factory passed along is what maps the type code to a connector class.
 */
package com.vallevel.service.userdirectory.request.helper;

import static com.vallevel.service.userdirectory.request.helper.UserDirectoryRequestFactory.*;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.BAbstractRequestHelper;
import com.vallevel.service.request.BAbstractRequestHelper.IResponseReceiver;
import com.vallevel.service.request.RequestManager$RequestManagerShareObject;
import com.vallevel.service.userdirectory.UserDirectoryManager;
import com.vallevel.tools.DateTools;

/**
 * Keeps no state of its own beyond the debug flag and a factory, so each operation's parameters
 * travel entirely through insertRequest.
 */
public class UserDirectoryRequestHelper extends BAbstractRequestHelper {
	
	private static boolean localDebug = UserDirectoryManager.LOCAL_DEBUG;

	/**
	 * One factory per helper. The factory holds no state, so reusing it carries nothing from one
	 * request to the next.
	 */
	private UserDirectoryRequestFactory requestFactory = new UserDirectoryRequestFactory();

    /**
     * Constructor
     * 
     * @param context
     * @param requestManagerShareObject : object allowing to share persistent datas across all the request helpers
     * 
     * @param responseReceiver : object that will listen for the operations statuses (success, error etc ...)
     */
    public UserDirectoryRequestHelper(final Context context,
                                    		final RequestManager$RequestManagerShareObject requestManagerShareObject,
                                    		final IResponseReceiver responseReceiver) {
		// Context, shared object and receiver go to the base class as given; nothing extra is
		// stored here.
		super(context, requestManagerShareObject, responseReceiver);
    }
    
    /**
     * UserDirectory Requests
     */
    
    /**
     * Gets the root of the details of a user directory
     */
    public final void getUserDirectoryRoot(String url, String login, String password, String authMethod, String apiHeaderUri) {
    	if (localDebug) {
    		Log.i(CoreConfig.logTag, "UserDirectoryRequestHelper - getUserDirectoryRoot");
    	}
    	// The id key is built from login and password before the header fallback below, so it does
    	// not depend on apiHeaderUri.
    	int opId = getOperationId(REQUEST_TYPE_GET_USER_ROOT, new String[]{login ,password});
    	// A null or empty header value falls back to the login. For example, apiHeaderUri "" with
    	// login "bob" sends "bob" in that slot.
    	if (TextUtils.isEmpty(apiHeaderUri)) {
    		apiHeaderUri = login;
    	}
    	// The login and the header value each take their own slot passed to the connector.
    	insertRequest(requestFactory, opId, REQUEST_TYPE_GET_USER_ROOT, 6, url, login, password, authMethod, apiHeaderUri, -1, -1, -1, -1, -1, null);
    }
    
    /**
     * Gets the root of the details of a user
     */
    public final void getUserInformation(String url, String login, String password, String userDirectoryUrl, String authMethod, String apiHeader) {
    	if (localDebug) {
    		Log.d(CoreConfig.logTag, "UserDirectoryRequestHelper - getUserInformation");
    	}
    	// The key uses userDirectoryUrl as passed, before the fallback, and leaves out the
    	// password.
    	int opId = getOperationId(REQUEST_TYPE_GET_USER_DIRECTORY, new String[]{url, login, userDirectoryUrl});
    	// When no directory URL is given, the request goes to the base url, which then fills the
    	// first string slot.
    	if (TextUtils.isEmpty(userDirectoryUrl)) {
    		userDirectoryUrl = url;
    	}
    	insertRequest(requestFactory, opId, REQUEST_TYPE_GET_USER_DIRECTORY, 6, userDirectoryUrl, login, password, authMethod, apiHeader, -1, -1, -1, -1, -1, null);
    }
    
    /**
     * Gets the device key
     */
    public final void getDeviceKey(String url) {
    	if (localDebug) {
    		Log.d(CoreConfig.logTag, "UserDirectoryRequestHelper - getDeviceKey");
    	}
    	// The key array is empty, so the request type is the only distinguishing input given to
    	// getOperationId. The same holds for deployment, device agents, summary and remote
    	// accounts.
    	int opId = getOperationId(REQUEST_TYPE_GET_DEVICE_KEY, new String[]{});
    	insertRequest(requestFactory, opId, REQUEST_TYPE_GET_DEVICE_KEY, 6, url, null, null, null, null, -1, -1, -1, -1, -1, null);
    }
    
    /**
     * Gets the details of the device
     */
    public final void getDeployment(String url) {
    	if (localDebug) {
    		Log.d(CoreConfig.logTag, "UserDirectoryRequestHelper - getDeployment");
    	}
    	int opId = getOperationId(REQUEST_TYPE_GET_DEPLOYMENT, new String[]{});
    	insertRequest(requestFactory, opId, REQUEST_TYPE_GET_DEPLOYMENT, 6, url, null, null, null, null, -1, -1, -1, -1, -1, null);
    }
    
    /**
     * Gets the list of the devices for the user
     */
    public final void getDeviceAgents(String url) {
    	if (localDebug) {
    		Log.d(CoreConfig.logTag, "UserDirectoryRequestHelper - getDeviceAgents");
    	}
    	int opId = getOperationId(REQUEST_TYPE_GET_DEVICEAGENTS, new String[]{});
    	insertRequest(requestFactory, opId, REQUEST_TYPE_GET_DEVICEAGENTS, 6, url, null, null, null, null, -1, -1, -1, -1, -1, null);
    }

    /**
     * Sends a forgotten password request for the given email
     */
    public final void forgotPassword(String email) {
    	if (localDebug) {
    		Log.d(CoreConfig.logTag, "UserDirectoryRequestHelper - forgotPassword - email=" + email);
    	}
    	int opId = getOperationId(REQUEST_TYPE_FORGOT_PASSWORD, new String[]{email});
    	// The email travels in the first string slot, where the read requests put a URL, and it is
    	// also the only key string.
    	insertRequest(requestFactory, opId, REQUEST_TYPE_FORGOT_PASSWORD, 6, email, null, null, null, null, -1, -1, -1, -1, -1, null);
    }

    /**
     * Gets the summary of the current account
     */
    public final void getSummary(String url) {
    	if (localDebug) {
    		Log.d(CoreConfig.logTag, "UserDirectoryRequestHelper - getSummary");
    	}
    	int opId = getOperationId(REQUEST_TYPE_GET_SUMMARY, new String[]{});
    	// This call and getRemoteAccounts pass 4 where the earlier reads pass 6. The number is
    	// passed through as is.
    	insertRequest(requestFactory, opId, REQUEST_TYPE_GET_SUMMARY, 4, url, null, null, null, null, -1, -1, -1, -1, -1, null);
    }
    
    /**
     * Gets the remote accounts of the current account
     */
    public final void getRemoteAccounts(String url) {
    	if (localDebug) {
    		Log.d(CoreConfig.logTag, "UserDirectoryRequestHelper - getRemoteAccounts");
    	}
    	int opId = getOperationId(REQUEST_TYPE_GET_REMOTE_ACCOUNTS, new String[]{});
    	insertRequest(requestFactory, opId, REQUEST_TYPE_GET_REMOTE_ACCOUNTS, 4, url, null, null, null, null, -1, -1, -1, -1, -1, null);
    }

    /**
     * Creates a device agent
     */
    public final void createDeviceAgent(String urlParent, String addressType, String addressValue, boolean forceValidation, boolean secu, String token, String smsCode, int batteryLevel, String networkType, int wifiSignalStrength, boolean isRoaming, long nextStatusRespDate) {
    	if (localDebug) {
    		Log.d(CoreConfig.logTag, "UserDirectoryRequestHelper - createDeviceAgent");
    	}
    	// The key leads with the literal "true" followed by address type and value. urlParent and
    	// the status fields are not part of it.
    	int opId = getOperationId(REQUEST_TYPE_CREATE_DEVICEAGENT, new String[]{"true", addressType, addressValue});
    	Bundle data = new Bundle();
    	// The create flag is always set here, and neither update method ever puts it.
    	data.putBoolean("create", true);
    	data.putString("deviceType", addressType);
    	data.putString("addressMsisdn", addressValue);
    	// The parent URL travels in the Bundle under urlDeviceAgent, while all five string slots
    	// of insertRequest stay null.
    	data.putString("urlDeviceAgent", urlParent);
    	data.putBoolean("forceValidation", forceValidation);
    	data.putBoolean("useStandardPort", secu);
    	// Optional text fields are added only when non-empty, so null and "" both leave the key
    	// absent.
    	if(!TextUtils.isEmpty(token)) {
			data.putString("text", token);
		}
		if(!TextUtils.isEmpty(smsCode)) {
			data.putString("smscode", smsCode);
		}
		// Only values of 0 or more are added. For example, batteryLevel -1 adds nothing, while 0
		// adds batteryLevel=0; signal strength follows the same rule.
		if (batteryLevel >= 0) {
			data.putInt("batteryLevel", batteryLevel);
		}
		if(!TextUtils.isEmpty(networkType)) {
			data.putString("networkType", networkType);
		}
		if (wifiSignalStrength >= 0) {
			data.putInt("signalStrength", wifiSignalStrength);
		}
		// Roaming is stored as the int 1 only when true. False leaves the key out rather than
		// storing 0.
		if (isRoaming) {
			data.putInt("roaming", 1);
		}
		// The date is added only when DateTools returns a non-null string for nextStatusRespDate.
		String statusRespDate = DateTools.formatIsoDateTime(nextStatusRespDate);
		if(statusRespDate != null) {
			data.putString("statusRespDate", statusRespDate);
		}
    	insertRequest(requestFactory, opId, REQUEST_TYPE_CREATE_DEVICEAGENT, 4, null, null, null, null, null, -1, -1, -1, -1, -1, data);
    }

    /**
     * Updates a device agent for the current account
     */
    public final void updateDeviceAgent(String urlDeviceAgent, String addressToken) {
    	if (localDebug) {
    		Log.d(CoreConfig.logTag, "UserDirectoryRequestHelper - updateDeviceAgent");
    	}
    	// The key is only the token, so the URL does not affect the id.
    	int opId = getOperationId(REQUEST_TYPE_UPDATE_DEVICEAGENT, new String[]{addressToken});
    	Bundle data = new Bundle();
    	// Either field may be absent; when both are empty, the Bundle carries no entries.
    	if (!TextUtils.isEmpty(addressToken)) {
    		data.putString("addressToken", addressToken);
    	}
    	if (!TextUtils.isEmpty(urlDeviceAgent)) {
    		data.putString("urlDeviceAgent", urlDeviceAgent);
    	}
    	insertRequest(requestFactory, opId, REQUEST_TYPE_UPDATE_DEVICEAGENT, 4, null, null, null, null, null, -1, -1, -1, -1, -1, data);
    }
    
    /*
     * Updates a device agent for the current account with all the details
     */
    public final void updateDeviceAgentDetails(String urlDeviceAgent, String addressType, String addressValue, String addressToken, boolean forceValidation, boolean secu, String token, String smsCode, int batteryLevel, String networkType, int wifiSignalStrength, boolean isRoaming, long nextStatusRespDate) {
        if (localDebug) {
            Log.d(CoreConfig.logTag, "UserDirectoryRequestHelper - updateDeviceAgent");
        }
        // Shares the update type code with updateDeviceAgent but keys on address type, value and
        // token, a three-entry array instead of one.
        int opId = getOperationId(REQUEST_TYPE_UPDATE_DEVICEAGENT, new String[]{addressType, addressValue, addressToken});
        Bundle data = new Bundle();
        if (!TextUtils.isEmpty(urlDeviceAgent)) {
            data.putString("urlDeviceAgent", urlDeviceAgent);
        }
        if (!TextUtils.isEmpty(addressToken)) {
            data.putString("addressToken", addressToken);
        }
        if (!TextUtils.isEmpty(addressType)) {
            data.putString("deviceType", addressType);
        }
        // Unlike the fields around it, addressMsisdn is always put, so a null addressValue is
        // stored as a null entry under that key.
        data.putString("addressMsisdn", addressValue);
        data.putBoolean("forceValidation", forceValidation);
        data.putBoolean("useStandardPort", secu);
        if (!TextUtils.isEmpty(token)) {
            data.putString("text", token);
        }
        if (!TextUtils.isEmpty(smsCode)) {
            data.putString("smscode", smsCode);
        }
        if (batteryLevel >= 0) {
            data.putInt("batteryLevel", batteryLevel);
        }
        if (!TextUtils.isEmpty(networkType))  {
            data.putString("networkType", networkType);
        }
        if (wifiSignalStrength >= 0) {
            data.putInt("signalStrength", wifiSignalStrength);
        }
        if (isRoaming) {
            data.putInt("roaming", 1);
        }
        String statusRespDate = DateTools.formatIsoDateTime(nextStatusRespDate);
        if(statusRespDate != null) {
            data.putString("statusRespDate", statusRespDate);
        }
        insertRequest(requestFactory, opId, REQUEST_TYPE_UPDATE_DEVICEAGENT, 4, null, null, null, null, null, -1, -1, -1, -1, -1, data);	
    }

    /**
     * Creates the user with the details defined in the command
     */
    public final void userProvisionning(String login, String password, String email, String firstName, String lastName, String msisdn, boolean secu, String humanText) {
    	if (localDebug) {
    		Log.d(CoreConfig.logTag, "UserDirectoryRequestHelper - userProvisionning");
    	}
    	// The key covers password, email, both names and msisdn, but not login.
    	int opId = getOperationId(REQUEST_TYPE_USER_PROVISIONNING, new String[]{password, email, firstName, lastName, msisdn});
    	Bundle data = new Bundle();
    	// Every field is put unconditionally, so null arguments become null entries. humanText
    	// goes under the same text key the device-agent methods use for their token.
    	data.putString("login", login);
    	data.putString("password", password);
    	data.putString("email", email);
    	data.putString("firstName", firstName);
    	data.putString("lastName", lastName);
    	data.putString("msisdn", msisdn);
    	data.putBoolean("useStandardPort", secu);
    	data.putString("text", humanText);
    	// Passes 3 where the device-agent calls pass 4, and like every such number here it is
    	// handed on unchanged.
    	insertRequest(requestFactory, opId, REQUEST_TYPE_USER_PROVISIONNING, 3, null, null, null, null, null, -1, -1, -1, -1, -1, data);
    }
    
    /**
     * Finalize the user account
     */
    public final void finalizeAccount(String smsCode, String token, String locale, String timeZoneName) {
    	if (localDebug) {
    		Log.d(CoreConfig.logTag, "UserDirectoryRequestHelper - finalizeAccount");
    	}
    	// Only smsCode and token form the key; locale and time zone do not.
    	int opId = getOperationId(REQUEST_TYPE_FINALIZE_ACCOUNT, new String[]{smsCode, token});
    	Bundle data = new Bundle();
    	data.putString("smscode", smsCode);
    	// The SMS code uses the smscode key seen in the device-agent Bundles, but the token is
    	// stored under token rather than text.
    	data.putString("token", token);
    	data.putString("locale", locale);
    	data.putString("timeZone", timeZoneName);
    	insertRequest(requestFactory, opId, REQUEST_TYPE_FINALIZE_ACCOUNT, 3, null, null, null, null, null, -1, -1, -1, -1, -1, data);
    }

    /**
     * Get the RHM datas Url for the user's rhm platform parameters given
     */
    public final void getRhmDatasUrl(String url) {
    	if (localDebug) {
    		Log.d(CoreConfig.logTag, "UserDirectoryRequestHelper - getRhmDatasUrl");
    	}
    	// Unlike the other single-URL reads above, this one puts the URL into the key.
    	int opId = getOperationId(REQUEST_TYPE_GET_RHM_DATAS_URL, new String[]{url});
    	insertRequest(requestFactory, opId, REQUEST_TYPE_GET_RHM_DATAS_URL, 3, url, null, null, null, null, -1, -1, -1, -1, -1, null);
    }
    
    /**
     * Get the RHM profile corresponding to the url
     */
    public final void getProfile(String url) {
    	if (localDebug) {
    		Log.d(CoreConfig.logTag, "UserDirectoryRequestHelper - getProfile");
    	}
    	// Passes null instead of a key array, so the URL is left out of the key.
    	int opId = getOperationId(REQUEST_TYPE_GET_PROFILE, null);
    	insertRequest(requestFactory, opId, REQUEST_TYPE_GET_PROFILE, 3, url, null, null, null, null, -1, -1, -1, -1, -1, null);
    }
    
    /**
     * Update the data Uris' values
     */
    public final void getFullDataUris(String urlParent, String smsUrlIn, String smsUrlOut, String mmsUrl, String callLogUrl, String addressbookUrl) {
    	if (localDebug) {
    		Log.d(CoreConfig.logTag, "UserDirectoryRequestHelper - getFullDataUris");
    	}
    	// All six URLs form the key, in parameter order.
    	int opId = getOperationId(REQUEST_TYPE_GET_DATA_URI_FOR_SERVICE, new String[]{urlParent, smsUrlIn, smsUrlOut, mmsUrl, callLogUrl, addressbookUrl});
    	Bundle data = new Bundle();
    	// The address-book URL has no string slot of its own, so it rides in the Bundle, and only
    	// when non-empty.
    	if(!TextUtils.isEmpty(addressbookUrl)) {
    		data.putString("urladdressbook", addressbookUrl);
    	}
    	// The other five URLs fill the five string slots in order: parent, SMS in, SMS out, MMS,
    	// call log.
    	insertRequest(requestFactory, opId, REQUEST_TYPE_GET_DATA_URI_FOR_SERVICE, 3, urlParent, smsUrlIn, smsUrlOut, mmsUrl, callLogUrl, -1, -1, -1, -1, -1, data);
    }
}
