/*
 * Keeps a login, password, MSISDN and auth token in memory, stores them encrypted with
 * BlowFishTool in a private preferences file, and gives other components access through the nested
 * CredentialsShareObject. onCreate may clear the store after a SIM swap, then loads the stored
 * values and fills any empty login, password or MSISDN from the service parameters. Every change
 * made through the share object writes the manager's fields directly and calls saveCredentials,
 * which encrypts and commits all values and notifies the registered ICredentialsListener
 * instances. A separate validated flag is reset to false whenever the login, password or MSISDN
 * changes.
 */
package com.vallevel.service.credentials;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.BAbstractServiceComponent;
import com.vallevel.service.IServiceManager;
import com.vallevel.service.ServiceParserConfig;
import com.vallevel.service.ShareObject;
import com.vallevel.service.impl.PhoneStateManager;
import com.vallevel.tools.SharedPreferencesManager;
import com.vallevel.tools.encryption.BlowFishTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The instance fields are package-visible so the nested share object can read and assign them
 * directly, with no getters in between.
 */
public class CredentialsManager extends BAbstractServiceComponent implements PhoneStateManager.IPhoneStateListener
{
    /**
     * Gates the detailed logs of this class; the shorter logs are gated by CoreConfig.DEBUG
     * instead.
     */
    static boolean LOCAL_DEBUG = false;
    
    /**
     * Preference file and key names; renaming any of them makes values stored under the old name
     * unreachable.
     */
    private static final String PREFS_FILE_NAME                  = "credentialsmanagerprefsfile";
    private static final String PREFS_CREDENTIALS_MSISN          = "prefcredentialsmsisdn";
    private static final String PREFS_CREDENTIALS_LOGIN          = "prefcredentialslogin";
    private static final String PREFS_CREDENTIALS_PSW            = "prefcredentialspsw";
    private static final String PREFS_CREDENTIALS_TOKEN          = "prefcredentialstoken";
    private static final String PREFS_CREDENTIALS_VALIDATED      = "prefcredentialsvalidated";
    
    private static final String TAG                              = "CredentialsManager - ";
    
    /**
     * Service parameter keys whose values are used as defaults, and only when the matching stored
     * value is empty.
     */
    private static final String ACCOUNT_LOGIN                    = "AccountLogin";
    private static final String ACCOUNT_PASSWORD                 = "AccountPassword";
    private static final String MSISDN                           = "Msisdn";

    /**
     * Parsed with Boolean.parseBoolean, so any value other than "true" in any letter case leaves
     * the option false.
     */
    private static final String CLEAN_CREDENTIALS_AFTER_SIM_SWAP= "CleanCredentialsAfterSimSwap";
    
    public static final String CREDENTIALS_SHARE_OBJECT          = "CredentialsShareObject";

    protected Context _context;

    private CredentialsShareObject          _credentialsShareObject;
    
    
    /**
     * Decrypted values in memory, all null after a reset; saveCredentials always writes them back
     * as one group.
     */
    String              _login           = null;
    String              _password        = null;
    String              _msisdn          = null;
    String              _authToken       = null;
    
    SharedPreferencesManager _sharedPreferencesManager = null;
    
    private PhoneStateManager.PhoneStateShareObject _phoneStateShareObject = null;
    
    /**
     * Stays false unless the CleanCredentialsAfterSimSwap parameter is present and parses as true.
     */
    private boolean     _cleanCredentialsAfterSimSwap = false;
    
    /**
     * Storing the list of credentials listeners
     */
    protected List<ICredentialsListener> _credentialsListenerList = null;    
    
    /**
     * Reset to false whenever the login, password or MSISDN changes, and stored under
     * PREFS_CREDENTIALS_VALIDATED.
     */
    boolean             _validated  = false;
    
    @Override
    public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ParameterMap, Map<String, ShareObject> a_Objects)
    {
        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.logTag, TAG+"onCreate");
        }
        
        // call onCreate for the parent component
        super.onCreate(a_ServiceManager, a_ParameterMap, a_Objects);
        
        _context = a_ServiceManager.getContext();
        // The preferences manager needs the context, so the context must be assigned first.
        _sharedPreferencesManager = new SharedPreferencesManager(_context, PREFS_FILE_NAME);
        
        // The share object keeps a back reference to this manager and reads its fields live; this
        // manager is passed both as the manager and as the owner.
        _credentialsShareObject = new CredentialsShareObject(this, CREDENTIALS_SHARE_OBJECT, this);     
 
        // Null when no such object was supplied; every later use checks for null first.
        _phoneStateShareObject = (PhoneStateManager.PhoneStateShareObject)a_Objects.get("PhoneStateShareObject");
        // Created before the swap check below, so a reset there notifies an empty list, and
        // created here so registerListener works from now on.
        _credentialsListenerList = new ArrayList<ICredentialsListener>();
        
        if(_phoneStateShareObject!=null) _phoneStateShareObject.registerPhoneState(this);
        
        String cleanCredentialsAfterSimSwap = a_ParameterMap.get(CLEAN_CREDENTIALS_AFTER_SIM_SWAP);
        if(!TextUtils.isEmpty(cleanCredentialsAfterSimSwap))
        {
            _cleanCredentialsAfterSimSwap = Boolean.parseBoolean(cleanCredentialsAfterSimSwap);
        }

        // A swap already reported at creation is handled here as well as through the callback. It
        // runs before the load below, so the load reads the values the reset has just written.
        if(_phoneStateShareObject!=null && _phoneStateShareObject.getSimSwapped() && _cleanCredentialsAfterSimSwap) onSimSwap(true);
        
        // Set only when a parameter default is written, so commit runs only if something was
        // added.
        boolean           save               = false;

        // Get credentials
        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.logTag, TAG+"getCredentials");
        }
        // Keys that are missing give null, which is cast to String and passed straight to decrypt.
        Map<String, ?> map = _sharedPreferencesManager.getAll();

        if (map != null) 
        {
            if(LOCAL_DEBUG)
            {
                Log.d(CoreConfig.logTag, TAG+"getCredentials - Msisdn = "+map.get(PREFS_CREDENTIALS_MSISN)+
                        " - Login = "+map.get(PREFS_CREDENTIALS_LOGIN)+
                        " - Password = "+map.get(PREFS_CREDENTIALS_PSW)+
                        " - AuthToken = "+map.get(PREFS_CREDENTIALS_TOKEN)
                    );
            }
            
            // Each value is decrypted with the same key string used by every encrypt call in this
            // class; the two must stay identical for stored values to read back.
            _msisdn  = BlowFishTool.decrypt((String)map.get(PREFS_CREDENTIALS_MSISN), "BLOWFISH_KEY_PLACEHOLDER");
            _login   = BlowFishTool.decrypt((String)map.get(PREFS_CREDENTIALS_LOGIN), "BLOWFISH_KEY_PLACEHOLDER");
            _password= BlowFishTool.decrypt((String)map.get(PREFS_CREDENTIALS_PSW), "BLOWFISH_KEY_PLACEHOLDER");
            _authToken= BlowFishTool.decrypt((String)map.get(PREFS_CREDENTIALS_TOKEN), "BLOWFISH_KEY_PLACEHOLDER");           
        }
        else
        {
            if(CoreConfig.DEBUG)
            {
                Log.i(CoreConfig.logTag, TAG+"getCredentials empty");
            }
        }

        // Get validation
        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.logTag, TAG+"getValidation");
        }
        // The store is read a second time; nothing has been written since the first read, so it
        // holds the same entries.
        map = _sharedPreferencesManager.getAll();

        if (map != null) 
        {
            // The flag is written with putBoolean, so the cast holds; an absent key means it was
            // never saved, which counts as not validated.
            if(map.containsKey(PREFS_CREDENTIALS_VALIDATED))
                _validated = (Boolean) (map.get(PREFS_CREDENTIALS_VALIDATED));
            else
                _validated = false;
        }
        else
        {
            if(CoreConfig.DEBUG)
            {
                Log.i(CoreConfig.logTag, TAG+"getValidation empty");
            }
            _validated = false;
        }
        
        // A non-empty stored login always wins over the configured one. Example: nothing stored
        // and AccountLogin set to "user" gives the login "user", which is then written encrypted.
        // The auth token never gets a default.
        if(TextUtils.isEmpty(_login))
        {
            _login = a_ParameterMap.get(ACCOUNT_LOGIN);
     
            if(!TextUtils.isEmpty(_login))
            {
                _sharedPreferencesManager.putString(PREFS_CREDENTIALS_LOGIN, BlowFishTool.encrypt(_login, "BLOWFISH_KEY_PLACEHOLDER"));
                save = true;
            }
        }
        
        if(TextUtils.isEmpty(_password))
        {
            _password = a_ParameterMap.get(ACCOUNT_PASSWORD);
     
            if(!TextUtils.isEmpty(_password))
            {
                _sharedPreferencesManager.putString(PREFS_CREDENTIALS_PSW, BlowFishTool.encrypt(_password, "BLOWFISH_KEY_PLACEHOLDER"));
                save = true;
            }
        }        

        if(TextUtils.isEmpty(_msisdn))
        {
            _msisdn = a_ParameterMap.get(MSISDN);

            if(!TextUtils.isEmpty(_msisdn))
            {
                _sharedPreferencesManager.putString(PREFS_CREDENTIALS_MSISN, BlowFishTool.encrypt(_msisdn, "BLOWFISH_KEY_PLACEHOLDER"));
                save = true;
            }
        }
        
        // A single commit covers all the puts made by the three blocks above.
        if(save)
        {
            _sharedPreferencesManager.commit();
        }
    }

    @Override
    public boolean isStarted()
    {
        // Always reports itself as started; onStart does nothing.
        return true;
    }

    @Override
    public void onStart(Bundle a_Bundle)
    {
    }

    @Override
    public void onDestroy()
    {
        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.logTag, TAG + "onDestroy ");
        }
        
        // Unregistered before the reference is dropped, so no phone state callback reaches the
        // component after it is destroyed.
        if(_phoneStateShareObject != null)
        {
            _phoneStateShareObject.unregisterPhoneState(this);
            _phoneStateShareObject = null;
        }
        
        // Saved while the preferences manager still exists; saveCredentials and setValidated both
        // need it, so they must not run after onDestroy.
        saveCredentials();

        _sharedPreferencesManager = null;
        _credentialsShareObject = null;
        _context = null;
    }


    @Override
    public boolean backGroundRequired()
    {
        return false;
    }

    @Override
    public Object onBind(Intent a_Intent)
    {
        return null;
    }

    @Override
    public ShareObject getShareObject()
    {
        // Returns null once onDestroy has run.
        return _credentialsShareObject;
    }

    @Override
    public void onMediaStorageStateChanged(boolean a_MediaStorageMounted)
    {
    }

    @Override
    public void onSimStateChanged(String a_SimId)
    {
        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.logTag, TAG + "onSimStateChanged a_SimId "+ a_SimId);
        }
    }

    @Override
    public void onSimSwap(boolean a_SimSwapped)
    {
        // Clears only when the swap flag and the configured option are both true; a false callback
        // changes nothing.
        if(a_SimSwapped && _cleanCredentialsAfterSimSwap)
        {
            if(CoreConfig.DEBUG)
            {
                Log.d(CoreConfig.logTag, TAG + "onSimSwap sim swap => clean");
            }

            resetCredentials();
        }
    }

    @Override
    public void onPhoneStateChanged(int a_State)
    {

    }

    @Override
    public void onNetworkMobileConnected()
    {
        
    }

    /**
     * Writes all five values each time, whether or not they changed, and notifies listeners before
     * the commit. Its result is the commit result, so listeners are told about new values even
     * when the commit then fails.
     */
    final boolean saveCredentials()
    {
        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.logTag, TAG+"saveCredentials");
        }

        _sharedPreferencesManager.putString(PREFS_CREDENTIALS_MSISN, BlowFishTool.encrypt(_msisdn, "BLOWFISH_KEY_PLACEHOLDER"));
        _sharedPreferencesManager.putString(PREFS_CREDENTIALS_LOGIN, BlowFishTool.encrypt(_login, "BLOWFISH_KEY_PLACEHOLDER"));
        _sharedPreferencesManager.putString(PREFS_CREDENTIALS_PSW, BlowFishTool.encrypt(_password, "BLOWFISH_KEY_PLACEHOLDER"));
        _sharedPreferencesManager.putString(PREFS_CREDENTIALS_TOKEN, BlowFishTool.encrypt(_authToken, "BLOWFISH_KEY_PLACEHOLDER"));
        _sharedPreferencesManager.putBoolean(PREFS_CREDENTIALS_VALIDATED, _validated);

        notifyCredentialsListeners();
        
        return _sharedPreferencesManager.commit();
    }

    /**
     * Passes the login, password and token but not the MSISDN or the validated flag; null entries
     * in the list are skipped.
     */
    final void notifyCredentialsListeners()
    {
        if(_credentialsListenerList != null)
        {
            for (ICredentialsListener lListener : _credentialsListenerList)
            {
                if (lListener != null)
                {
                    lListener.onCredentialsChanged(_login, _password, _authToken);
                }
            }
        }
    }

    /**
     * Clears the memory values first and then saves them, so listeners receive nulls and the store
     * holds the encrypted empty state.
     */
    final boolean resetCredentials()
    {
        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.logTag, TAG+"resetCredentials");
        }
        
        _login       = null;
        _password    = null;
        _msisdn      = null;
        _authToken   = null;
        _validated   = false;
        
        return saveCredentials();
    }

    /**
     * Every getter returns the manager's current field, so readers see later changes without
     * asking again.
     */
    public static class CredentialsShareObject extends ShareObject
        implements ICredentialsShareObject
    {
        final CredentialsManager manager;

        public CredentialsShareObject(CredentialsManager a_Manager, String a_Name, Object a_Owner)
        {
            super(a_Name, a_Owner);
            this.manager = a_Manager;
        }

        @Override
        public final String getAuthToken()
        {
            return this.manager._authToken;
        }

        @Override
        public final String getLogin()
        {
            return this.manager._login;
        }

        @Override
        public final String getMsisdn()
        {
            return this.manager._msisdn;
        }

        @Override
        public final String getPassword()
        {
            return this.manager._password;
        }

        /**
         * TextUtils.equals treats two nulls as equal, so an unchanged pair returns true with no
         * save and no notification. Otherwise validation is reset, the MSISDN and token are kept,
         * and the result is the commit result.
         */
        public final boolean setLoginAndPassword(String a_Login, String a_Password)
        {
            if (CredentialsManager.LOCAL_DEBUG)
                Log.d(CoreConfig.logTag, "CredentialsManager - setCredentials a_Login:" + a_Login + " a_Password:" + a_Password);

            if ((TextUtils.equals(manager._login, a_Login)) && (TextUtils.equals(manager._password, a_Password)))
            {
                return true;
            }

            if (CredentialsManager.LOCAL_DEBUG)
                Log.d(CoreConfig.logTag, "CredentialsManager - setCredentials - Old Login = " + manager._login + " - New Login = " + a_Login + " - Old Password = " + manager._password + " - New Password = " + a_Password + " - Different Credentials => validated = false");

            manager._validated = false;

            manager._login = a_Login;
            manager._password = a_Password;

            return manager.saveCredentials();
        }

        @Override
        public final boolean setCredentials(String a_Login, String a_Password, String a_Msisdn, String a_AuthToken)
        {
            if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, "CredentialsManager - setCredentials a_Login:" + a_Login + " a_Msisdn:" + a_Msisdn + " a_AuthToken:" + (TextUtils.isEmpty(a_AuthToken) ? a_AuthToken : "***"));
            if (CredentialsManager.LOCAL_DEBUG) Log.d(CoreConfig.logTag, "CredentialsManager - setCredentials a_Password:" + a_Password);

            // True only when the login, password and MSISDN all match the stored ones.
            boolean res = ((TextUtils.equals(manager._login, a_Login)) && (TextUtils.equals(manager._password, a_Password)) && (TextUtils.equals(manager._msisdn, a_Msisdn)));

            if (res)
            {
                // Example: with the other three values unchanged, stored token "" and new token
                // "abc" resets validation; stored "abc" and new "xyz" keeps it; stored "abc" and
                // new "" also keeps it.
                if (TextUtils.equals(manager._authToken, a_AuthToken))
                    return true;

                // a token replacing an empty one invalidates the credentials
                if (TextUtils.isEmpty(manager._authToken))
                {
                    if (CredentialsManager.LOCAL_DEBUG)
                        Log.d(CoreConfig.logTag, "CredentialsManager - setCredentials - Old Login = " + manager._login + " - New Login = " + a_Login + " - Old Password = " + manager._password + " - New Password = " + a_Password + " - Old Msisdn = " + manager._msisdn + " - New Msisdn = " + a_Msisdn + " - Old Token = " + manager._authToken + " - New Token = " + a_AuthToken + " - Different Credentials => validated = false");

                    manager._validated = false;
                }
            }
            else
            {
                if (CredentialsManager.LOCAL_DEBUG)
                    Log.d(CoreConfig.logTag, "CredentialsManager - setCredentials - Old Login = " + manager._login + " - New Login = " + a_Login + " - Old Password = " + manager._password + " - New Password = " + a_Password + " - Old Msisdn = " + manager._msisdn + " - New Msisdn = " + a_Msisdn + " - Old Token = " + manager._authToken + " - New Token = " + a_AuthToken + " - Different Credentials => validated = false");

                manager._validated = false;
            }

            // All four fields are assigned and saved, even when only the token differs.
            manager._login = a_Login;
            manager._password = a_Password;
            manager._msisdn = a_Msisdn;
            manager._authToken = a_AuthToken;

            return manager.saveCredentials();
        }

        @Override
        public final boolean clearCredentials()
        {
            if (CoreConfig.DEBUG) Log.d(CoreConfig.logTag, "CredentialsManager - clearCredentails");
            // Clears memory and store through resetCredentials, which also notifies listeners with
            // nulls.
            return manager.resetCredentials();
        }

        public final boolean containsCredentials()
        {
            if (CredentialsManager.LOCAL_DEBUG) Log.d(CoreConfig.logTag, "CredentialsManager - containsCredentials");
            // True when both login and password are non-empty, or when a token is present.
            // Example: login "a", password "" and token null gives false; a token "t" alone gives
            // true.
            return ((!(TextUtils.isEmpty(manager._login))) && (!(TextUtils.isEmpty(manager._password)))) || (!(TextUtils.isEmpty(manager._authToken)));
        }

        public final void registerListener(ICredentialsListener a_CredentialsListener)
        {
            if (CredentialsManager.LOCAL_DEBUG) Log.w(CoreConfig.logTag, "CredentialsManager - registerListener");

            // The list is null only before onCreate has run.
            if (manager._credentialsListenerList != null)
            {
                if (a_CredentialsListener != null)
                {
                    // ArrayList accepts duplicates, so a listener registered twice is notified
                    // twice.
                    boolean ret = manager._credentialsListenerList.add(a_CredentialsListener);
                    if (!ret)
                        Log.e(CoreConfig.logTag, "CredentialsManager - registerListener FAILED to add event listener");
                }
                else
                {
                    Log.e(CoreConfig.logTag, "CredentialsManager - registerListener FAILED listener null");
                }
            }
            else Log.e(CoreConfig.logTag, "CredentialsManager - registerListener FAILED _credentialsListenerList null");
        }

        public final void unregisterListener(ICredentialsListener a_CredentialsListener)
        {
            if (CredentialsManager.LOCAL_DEBUG) Log.w(CoreConfig.logTag, "CredentialsManager - unregisterListener");

            if (manager._credentialsListenerList != null)
            {
                if (a_CredentialsListener != null)
                {
                    boolean ret = manager._credentialsListenerList.remove(a_CredentialsListener);
                    if (!ret)
                        Log.e(CoreConfig.logTag, "CredentialsManager - unregisterListener FAILED to remove event listener");
                }
                else {
                    // A null argument removes every registered listener, not just one.
                    manager._credentialsListenerList.clear();
                }
            }
            else Log.e(CoreConfig.logTag, "CredentialsManager - unregisterListener FAILED _credentialsListenerList null");
        }

        /**
         * Credentials shared by another application; this build keeps only its own, so never.
         */
        public final boolean isShared()
        {
            return false;
        }

        /**
         * Reads the memory flag, which onCreate loaded from the store.
         */
        public final boolean isValidated()
        {
            return this.manager._validated;
        }

        /**
         * Stores only the flag, then calls onCredentialsChanged on every listener, then
         * onValidationChanged, and commits last. It notifies even when the value is unchanged.
         */
        public final void setValidated(boolean a_Validated)
        {
            this.manager._validated = a_Validated;

            if (CredentialsManager.LOCAL_DEBUG) Log.d(CoreConfig.logTag, "CredentialsManager - saveValidation");

            // This literal must stay equal to PREFS_CREDENTIALS_VALIDATED, which onCreate reads
            // and saveCredentials writes.
            this.manager._sharedPreferencesManager.putBoolean("prefcredentialsvalidated", this.manager._validated);

            this.manager.notifyCredentialsListeners();

            if (this.manager._credentialsListenerList != null)
            {
                for (ICredentialsListener lListener : this.manager._credentialsListenerList)
                {
                    if (lListener != null)
                    {
                        lListener.onValidationChanged(this.manager._validated);
                    }
                }
            }
            this.manager._sharedPreferencesManager.commit();
        }
    }

    /**
     * Interface to be implemented by any class that want to listen CredentialsManager
     */
    public abstract interface ICredentialsListener
    {
        /**
         * Called from saveCredentials after every save, including a reset, where all three
         * arguments are null.
         */
        public abstract void onCredentialsChanged(String a_Login, String a_Password, String a_AuthToken);

        /**
         * Called only from setValidated, after onCredentialsChanged has already been called on
         * every listener.
         */
        public abstract void onValidationChanged(boolean a_Validated);
    }

    /**
     * Has no validation or listener methods; callers that need them must use
     * CredentialsShareObject itself.
     */
    public abstract interface ICredentialsShareObject
    {
        public abstract String getLogin();

        public abstract String getPassword();

        public abstract String getMsisdn();

        public abstract String getAuthToken();

        /**
         * Returns the result of the preferences commit, or true with nothing written when all four
         * values are unchanged.
         */
        public abstract boolean setCredentials(String a_Login, String a_Password, String a_Msisdn, String a_AuthToken);

        public abstract boolean clearCredentials();
    }
}
