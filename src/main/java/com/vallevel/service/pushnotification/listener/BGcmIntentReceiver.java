package com.vallevel.service.pushnotification.listener;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.vallevel.app.CoreConfig;
import com.vallevel.service.pushnotification.parameters.SmsParameters;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.Utils;
import com.vallevel.tools.VersionTools;

import java.io.IOException;
import java.util.Map;

/**
 * Receives GCM data and manages the GCM registration token.
 *
 */

public class BGcmIntentReceiver {
	
	private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG & false;

	private static final String TAG = "BGcmIntentReceiver - ";
	
	private static final String SENDER_ID = "SenderId"; // Property key for the sender id
	
	private static final String PREFS_FILE_NAME = "BGcmIntentReceiverprefsfile";
	
	/**
	 * Preference key for the app version the registration ID was stored with
	 */
	private static final String PREFS_APP_VERSION = "appVersion";

	/**
	 * Preference key for the GCM registration ID
	 */
	public static final String PREFS_REG_ID = "registration_id";
	
	Context _context = null;
	
	String _senderId = null; // the sender id
	
	/**
	 * BGcmListener used to dispatch the message 
	 */
	private BGcmListener _GcmListener = null;
	
	/**
	 * SharedPreferences manager used for GCM token caching
	 */
	private SharedPreferencesManager _sharedPreferencesManager = null;
	
	/**
	 * Initializes the receiver with its listener and the sender id from the properties.
	 */
	public void onCreate(Context context, Map<String, String> properties, BGcmListener gcmListener) {
		if(LOCAL_DEBUG) {
			Log.v(CoreConfig.logTag,TAG+"onCreate");
		}
		this._context = context;
		this._GcmListener = gcmListener;
		
		this._sharedPreferencesManager = new SharedPreferencesManager(_context, PREFS_FILE_NAME);
		
		String senderId = properties.get(SENDER_ID);
		// An empty or missing sender id leaves _senderId null and is passed to register as is.
		if(senderId !=null && senderId.length()>0) {
			this._senderId = senderId;
		}
		if (LOCAL_DEBUG) {
			Log.d(CoreConfig.logTag, TAG + "GCMIntentManager - SenderId = " + this._senderId);
		}
	}
	
	/**
	 * Called when the receiver is destroyed.
	 */
	public void onDestroy() {
		if(LOCAL_DEBUG) {
			Log.v(CoreConfig.logTag, TAG+"onDestroy");
		}
	}
	
	protected void receiveData(Intent intent) {
		if (CoreConfig.DEBUG) {
			Log.v(CoreConfig.logTag, TAG + "receiveData, action = " + intent.getAction());
		}
		String message = intent.getStringExtra("gcmdata");
		if (this._GcmListener!=null) {
			// A non-empty gcmdata extra is treated like an SMS body so it can go through the same
			// SAN parsing; any other intent goes to onData unchanged.
			if(!TextUtils.isEmpty(message)) {
				SmsParameters smsData = new SmsParameters();
				smsData.body = message;
				this._GcmListener.onSmsData(smsData);
			} else {
				this._GcmListener.onData(intent);
			}
		} else {
			Log.w(CoreConfig.logTag, TAG + "receiveData, gcm listener is null");
		}
	}

	/**
	 * Method asynchronously register the application on GCM and get a token.
	 * 
	 * The token is passed to {@link BGcmListener}. Before registering, verifies if this application has received a token earlier. 
	 * If not, executes the registration in background and callback provided. 
	 * If so, get the token and callback provided.
	 *
	 * 
	 * @param context
	 *            A Context to retrieve the previous token
     */
	protected void initGCM(Context context) {
		if (LOCAL_DEBUG) {
			Log.v(CoreConfig.logTag, TAG + "initGCM");
		}
        if (context == null) {
            Log.e(CoreConfig.logTag, TAG + "initGCM - Error: context is null.");
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            Log.e(CoreConfig.logTag, TAG + "initGCM - Error: platform doesn't support GCM.");
        } else {
            try {
                if (Utils.isGooglePlayAvailable(context)) {
                    // Get GCM registration id
                    String regId = this.getRegistrationId();
                    // An empty id also comes back when the stored id was saved under another app
                    // version, which forces a new registration after each update.
                    if ((regId == null) || (regId.equals(""))) {
                        // REGISTRATION: Register with GCM servers asynchronously
                        registerInBackground();
                        if(LOCAL_DEBUG) {
                            Log.v(CoreConfig.logTag, TAG + "Performed local registration : " + _senderId);
                        }
                    } else {
                        this.setGcmToken(regId);
                    }
                }
            } catch (Exception ex) {
                Log.e(CoreConfig.logTag, TAG + "initGCM - exception during initialization", ex);
            }
        }
	}

    /**
     * Notify de GCM token
     *
     * @param gcmToken to notify
     */
    final void setGcmToken(String gcmToken) {
        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, TAG + "setGcmToken");
        }
        if (this._GcmListener != null) {
            this._GcmListener.setGcmToken(gcmToken);
        }
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing registration ID.
     */
    private String getRegistrationId() {
        String registrationId = this._sharedPreferencesManager.getString(PREFS_REG_ID, "");
        // Empty here also covers a first run, because the default for a missing key is the empty
        // string.
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID since the
        // existing regID is not guaranteed to work with the new app version.
        int registeredVersion = this._sharedPreferencesManager.getInt(PREFS_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = VersionTools.getVersionCode(this._context);
        if (registeredVersion != currentVersion) {
            if (CoreConfig.DEBUG) {
                Log.d(CoreConfig.logTag, TAG + "App version changed.");
            }
            return "";
        }
        return registrationId;
    }

    /**
     * Stores the registration ID.
     *
     * @param regId The gcmId to store.
     */
    final void storeRegistrationId(String regId) {
        // Saving regId on app version
        int appVersion = VersionTools.getVersionCode(this._context);

        if (LOCAL_DEBUG) {
            Log.d(CoreConfig.logTag, TAG + "storeRegistrationId " + "Saving regId on app version " + appVersion);
        }

        // The id and the version are written together and committed once, keeping them consistent
        // for the check in getRegistrationId.
        this._sharedPreferencesManager.putString(PREFS_REG_ID, regId);
        this._sharedPreferencesManager.putInt(PREFS_APP_VERSION, appVersion);
        this._sharedPreferencesManager.commit();
    }

    /**
     * Registers the application with GCM servers in background thread. If there is a success, the registration
     * ID is notified and stored.
     */
    private void registerInBackground() {
        // register blocks on the network, so it runs on its own thread; the token callback and the
        // preference write then happen on that thread, not the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(_context);
                    String regid = gcm.register(_senderId);
                    if (CoreConfig.DEBUG) {
                        Log.d(CoreConfig.logTag, TAG + " Device registered, registration ID=" + regid);
                    }

					// notify and store the GCM token
					setGcmToken(regid);
                    storeRegistrationId(regid);
                } catch (IOException ex) {
                    Log.e(CoreConfig.logTag, TAG + "Error :", ex);
                }
            }
        }).start();
    }
}
