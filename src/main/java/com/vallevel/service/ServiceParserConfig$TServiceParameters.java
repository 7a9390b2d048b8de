package com.vallevel.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Single parameters map a name to its attribute map; grouped ones map a group name, then a
 * parameter name.
 */
public class ServiceParserConfig$TServiceParameters
{
  public Map<String, Map<String, String>> _parameters = new HashMap();
  public Map<String, Map<String, Map<String, String>>> _parametersList = new HashMap();

  /**
   * Returns the "value" attribute, or null when the parameter or the attribute is absent.
   */
  public String get(String paramString)
  {
    Map localMap = (Map)this._parameters.get(paramString);
    if (localMap == null)
      return null;
    return (String)localMap.get("value");
  }

  public Map<String, String> getParameters(String paramString)
  {
    return (Map)this._parameters.get(paramString);
  }

  public Map<String, Map<String, String>> getParametersList(String paramString)
  {
    return (Map)this._parametersList.get(paramString);
  }

  public Map<String, String> getParameters(String paramString1, String paramString2)
  {
    Map localMap1 = (Map)this._parametersList.get(paramString1);
    if (localMap1 == null)
      return null;
    return (Map)localMap1.get(paramString2);
  }

  /**
   * A null string also raises NumberFormatException, so one catch also covers a missing key; for
   * example "42" gives 42.
   */
  public int getInt(String paramString, int paramInt)
  {
    String str = get(paramString);
    try
    {
      paramInt = Integer.valueOf(str).intValue();
    }
    catch (NumberFormatException localNumberFormatException)
    {
      // missing or malformed value: keep the default
    }
    return paramInt;
  }

  public long getLong(String paramString, long paramLong)
  {
    String str = get(paramString);
    try
    {
      paramLong = Long.valueOf(str).longValue();
    }
    catch (NumberFormatException localNumberFormatException)
    {
      // missing or malformed value: keep the default
    }
    return paramLong;
  }

  /**
   * Any present value other than "true", in any case, gives false, not the default.
   */
  public boolean getBoolean(String paramString, boolean paramBoolean)
  {
    String str = get(paramString);
    if (str != null)
      paramBoolean = Boolean.valueOf(str).booleanValue();
    return paramBoolean;
  }

  /**
   * Keeps the other attributes of an existing parameter and replaces only its "value".
   */
  public void setValue(String paramString1, String paramString2)
  {
    Map localMap = (Map)this._parameters.get(paramString1);
    if (localMap == null)
      localMap = new HashMap();
    localMap.put("value", paramString2);
    this._parameters.put(paramString1, localMap);
  }
}
