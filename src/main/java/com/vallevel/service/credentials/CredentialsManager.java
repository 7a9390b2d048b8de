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

public class CredentialsManager extends BAbstractServiceComponent implements PhoneStateManager.IPhoneStateListener
{
    static boolean LOCAL_DEBUG = false;
    
    private static final String PREFS_FILE_NAME                  = "credentialsmanagerprefsfile";
    private static final String PREFS_CREDENTIALS_MSISN          = "prefcredentialsmsisdn";
    private static final String PREFS_CREDENTIALS_LOGIN          = "prefcredentialslogin";
    private static final String PREFS_CREDENTIALS_PSW            = "prefcredentialspsw";
    private static final String PREFS_CREDENTIALS_TOKEN          = "prefcredentialstoken";
    private static final String PREFS_CREDENTIALS_VALIDATED      = "prefcredentialsvalidated";
    
    private static final String TAG                              = "CredentialsManager - ";
    
    private static final String ACCOUNT_LOGIN                    = "AccountLogin";
    private static final String ACCOUNT_PASSWORD                 = "AccountPassword";
    private static final String MSISDN                           = "Msisdn";

    private static final String CLEAN_CREDENTIALS_AFTER_SIM_SWAP= "CleanCredentialsAfterSimSwap";
    
    public static final String CREDENTIALS_SHARE_OBJECT          = "CredentialsShareObject";

    protected Context _context;

    private CredentialsManager$CredentialsShareObject          _credentialsShareObject;
    
    
    String              _login           = null;
    String              _password        = null;
    String              _msisdn          = null;
    String              _authToken       = null;
    
    SharedPreferencesManager _sharedPreferencesManager = null;
    
    private PhoneStateManager.PhoneStateShareObject _phoneStateShareObject = null;
    
    private boolean     _cleanCredentialsAfterSimSwap = false;
    
    /**
     * Storing the list of credentials listeners
     */
    protected List<CredentialsManager$ICredentialsListener> _credentialsListenerList = null;    
    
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
        _sharedPreferencesManager = new SharedPreferencesManager(_context, PREFS_FILE_NAME);
        
        _credentialsShareObject = new CredentialsManager$CredentialsShareObject(this, CREDENTIALS_SHARE_OBJECT, this);     
 
        _phoneStateShareObject = (PhoneStateManager.PhoneStateShareObject)a_Objects.get("PhoneStateShareObject");
        _credentialsListenerList = new ArrayList<CredentialsManager$ICredentialsListener>();
        
        if(_phoneStateShareObject!=null) _phoneStateShareObject.registerPhoneState(this);
        
        String cleanCredentialsAfterSimSwap = a_ParameterMap.get(CLEAN_CREDENTIALS_AFTER_SIM_SWAP);
        if(!TextUtils.isEmpty(cleanCredentialsAfterSimSwap))
        {
            _cleanCredentialsAfterSimSwap = Boolean.parseBoolean(cleanCredentialsAfterSimSwap);
        }

        if(_phoneStateShareObject!=null && _phoneStateShareObject.getSimSwapped() && _cleanCredentialsAfterSimSwap) onSimSwap(true);
        
        boolean           save               = false;

        // Get credentials
        if(LOCAL_DEBUG)
        {
            Log.d(CoreConfig.logTag, TAG+"getCredentials");
        }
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
        map = _sharedPreferencesManager.getAll();

        if (map != null) 
        {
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
        
        if(save)
        {
            _sharedPreferencesManager.commit();
        }
    }

    @Override
    public boolean isStarted()
    {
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
        
        if(_phoneStateShareObject != null)
        {
            _phoneStateShareObject.unregisterPhoneState(this);
            _phoneStateShareObject = null;
        }
        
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

    final void notifyCredentialsListeners()
    {
        if(_credentialsListenerList != null)
        {
            for (CredentialsManager$ICredentialsListener lListener : _credentialsListenerList)
            {
                if (lListener != null)
                {
                    lListener.onCredentialsChanged(_login, _password, _authToken);
                }
            }
        }
    }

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
}
