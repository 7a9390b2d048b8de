package com.vallevel.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * A named SharedPreferences file with one pending editor: the put and remove calls are kept
 * until commit() writes them.
 */
public class SharedPreferencesManager
{
  private final SharedPreferences _preferences;
  private SharedPreferences.Editor _editor;

  public SharedPreferencesManager(Context a_Context, String a_FileName)
  {
    this._preferences = a_Context.getSharedPreferences(a_FileName, Context.MODE_PRIVATE);
  }

  private synchronized SharedPreferences.Editor editor()
  {
    if (this._editor == null)
      this._editor = this._preferences.edit();
    return this._editor;
  }

  public String getString(String a_Key, String a_Default)
  {
    return this._preferences.getString(a_Key, a_Default);
  }

  public int getInt(String a_Key, int a_Default)
  {
    return this._preferences.getInt(a_Key, a_Default);
  }

  public long getLong(String a_Key, long a_Default)
  {
    return this._preferences.getLong(a_Key, a_Default);
  }

  public boolean getBoolean(String a_Key, boolean a_Default)
  {
    return this._preferences.getBoolean(a_Key, a_Default);
  }

  public Map<String, ?> getAll()
  {
    return this._preferences.getAll();
  }

  public void putString(String a_Key, String a_Value)
  {
    editor().putString(a_Key, a_Value);
  }

  public void putInt(String a_Key, int a_Value)
  {
    editor().putInt(a_Key, a_Value);
  }

  public void putLong(String a_Key, long a_Value)
  {
    editor().putLong(a_Key, a_Value);
  }

  public void putBoolean(String a_Key, boolean a_Value)
  {
    editor().putBoolean(a_Key, a_Value);
  }

  public void remove(String a_Key)
  {
    editor().remove(a_Key);
  }

  public void clear()
  {
    editor().clear();
  }

  /**
   * Writes the pending changes; true when there was nothing to write or the write succeeded.
   */
  public synchronized boolean commit()
  {
    if (this._editor == null)
      return true;
    boolean bRes = this._editor.commit();
    this._editor = null;
    return bRes;
  }
}
