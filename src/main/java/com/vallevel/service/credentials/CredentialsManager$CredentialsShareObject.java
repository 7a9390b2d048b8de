package com.vallevel.service.credentials;

import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.ShareObject;

public class CredentialsManager$CredentialsShareObject extends ShareObject
  implements CredentialsManager$ICredentialsShareObject
{
  final CredentialsManager manager;

  public CredentialsManager$CredentialsShareObject(CredentialsManager a_Manager, String a_Name, Object a_Owner)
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

    boolean res = ((TextUtils.equals(manager._login, a_Login)) && (TextUtils.equals(manager._password, a_Password)) && (TextUtils.equals(manager._msisdn, a_Msisdn)));

    if (res)
    {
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
    return manager.resetCredentials();
  }

  public final boolean containsCredentials()
  {
    if (CredentialsManager.LOCAL_DEBUG) Log.d(CoreConfig.logTag, "CredentialsManager - containsCredentials");
    return ((!(TextUtils.isEmpty(manager._login))) && (!(TextUtils.isEmpty(manager._password)))) || (!(TextUtils.isEmpty(manager._authToken)));
  }

  public final void registerListener(CredentialsManager$ICredentialsListener a_CredentialsListener)
  {
    if (CredentialsManager.LOCAL_DEBUG) Log.w(CoreConfig.logTag, "CredentialsManager - registerListener");

    if (manager._credentialsListenerList != null)
    {
      if (a_CredentialsListener != null)
      {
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

  public final void unregisterListener(CredentialsManager$ICredentialsListener a_CredentialsListener)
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

  public final boolean isValidated()
  {
    return this.manager._validated;
  }

  public final void setValidated(boolean a_Validated)
  {
    this.manager._validated = a_Validated;

    if (CredentialsManager.LOCAL_DEBUG) Log.d(CoreConfig.logTag, "CredentialsManager - saveValidation");

    this.manager._sharedPreferencesManager.putBoolean("prefcredentialsvalidated", this.manager._validated);

    this.manager.notifyCredentialsListeners();

    if (this.manager._credentialsListenerList != null)
    {
      for (CredentialsManager$ICredentialsListener lListener : this.manager._credentialsListenerList)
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
