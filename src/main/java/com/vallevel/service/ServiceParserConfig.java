package com.vallevel.service;

import com.vallevel.tools.xml.IXmlEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Event handler that collects services, database providers and their parameters from the service
 * config; subclasses supply the loading.
 */
public abstract class ServiceParserConfig
  implements IXmlEvent
{
  public static final String ACCOUNT = "account";
  public static final String ACCOUNTS = "accounts";
  public static final String ACCOUNTS_DEFAULT = "default";
  public static final String ACCOUNTS_OTHERS = "others";
  public static final String ACCOUNTS_SIM = "sim";
  public static final String ACCOUNTS_SIM_DIRECT_PROVIDER = "direct-provider";
  public static final String ACCOUNTS_SIM_VIRTUAL_PROVIDER = "virtual-provider";
  public static final String ALIAS = "alias";
  public static final String AUTO_START = "auto-start";
  public static final String CLASS = "class";
  public static final String DATABASE = "database";
  public static final String DATABASE_PROVIDER = "database-provider";
  public static final String DATABASE_VERSION = "database-version";
  public static final String DEFAULT = "default";
  public static final String DISPLAY_NAME = "displayname";
  public static final String ENABLE = "enable";
  public static final int END_DOCUMENT = 1;
  public static final int END_TAG = 4;
  public static final String EXCLUDED = "excluded";
  public static final String FORCETOTARGET = "forcetotarget";
  public static final String HIDDEN = "hidden";
  public static final String ICON = "icon";
  public static final String ISSIM = "issim";
  public static final String MANUFACTURER = "manufacturer";
  public static final String MODE = "Mode";
  public static final String MODEL = "model";
  public static final String NAME = "name";
  public static final String PARAMETER = "parameter";
  public static final String PARAMETERS = "parameters";
  public static final String SERVICE = "service";
  public static final String SERVICES = "services";
  public static final String SLAVE = "slave";
  public static final int START_DOCUMENT = 2;
  public static final int START_TAG = 3;
  /**
   * _currentTag says where a parameter element lands: 1 inside a service, 2 inside a parameters
   * group, 0 elsewhere.
   */
  protected static final int TAG_PARAMETERS = 2;
  protected static final int TAG_SERVICE = 1;
  protected static final int TAG_UNKNOWN = 0;
  public static final int TEXT = 5;
  public static final String TYPE = "type";
  public static final String VALUE = "value";
  public static final String VERSION = "version";
  protected TServiceComponentClass _currentServiceComponent;
  protected int _currentTag;
  protected String _databaseName;
  protected ArrayList<TDatabaseComponentClass> _databases = new ArrayList();
  protected ArrayList<TDatabaseComponentClass> _databasesList = new ArrayList();
  protected ArrayList<TServiceComponentClass> _services = new ArrayList();
  String name = null;
  Map<String, Map<String, String>> parameters = null;
  String parametersName = null;
  String paramName = null;
  Map<String, String> values = null;
  String value = null;

  @Override
  public void endElement(String paramString)
  {
    // A closing service element stores the service even if it is disabled; ServiceFactory skips
    // disabled entries later.
    if (paramString.equalsIgnoreCase("service"))
    {
      this._services.add(this._currentServiceComponent);
      this._currentTag = 0;
      this._currentServiceComponent = null;
    }
    else if (paramString.equalsIgnoreCase("parameters"))
    {
      // Back to service level, so later parameter elements go to the service's own map again.
      this._currentTag = 1;
      // Unnamed or empty parameter groups are dropped; a repeated group name replaces the earlier
      // group.
      if ((this.parametersName != null) && (this.parametersName.length() > 0) && (this.parameters != null) && (this.parameters.size() > 0))
        this._currentServiceComponent._parameters._parametersList.put(this.parametersName, this.parameters);
      this.parametersName = null;
      this.parameters = null;
    }
  }

  /**
   * Element names are matched without regard to case; attribute keys must match exactly.
   */
  @Override
  public void startElement(String paramString, Map<String, String> paramMap)
  {
    String str3 = null;
    if (paramString.equalsIgnoreCase("service"))
    {
      this._currentTag = 1;
      this._currentServiceComponent = new TServiceComponentClass();
      // Enable and auto-start default to true; only the value "false", in any case, turns them
      // off.
      this._currentServiceComponent._enable = true;
      this._currentServiceComponent._autoStart = true;
      if (paramMap.containsKey("name"))
        this._currentServiceComponent._name = paramMap.get("name");
      if (paramMap.containsKey("class"))
        this._currentServiceComponent._class = paramMap.get("class");
      if (paramMap.containsKey("alias"))
        this._currentServiceComponent._alias = paramMap.get("alias");
      if (paramMap.containsKey("enable"))
      {
        this.value = paramMap.get("enable");
        if ((this.value != null) && ("false".equalsIgnoreCase(this.value)))
          this._currentServiceComponent._enable = false;
        else
          this._currentServiceComponent._enable = true;
      }
      if (paramMap.containsKey("auto-start"))
      {
        this.value = paramMap.get("auto-start");
        if ((this.value != null) && ("false".equalsIgnoreCase(this.value)))
          this._currentServiceComponent._autoStart = false;
        else
          this._currentServiceComponent._autoStart = true;
      }
      if (paramMap.containsKey("database-provider"))
      {
        this.value = paramMap.get("database-provider");
        // database-provider is the reverse: only "true" turns it on.
        if ((this.value != null) && ("true".equalsIgnoreCase(this.value)))
          this._currentServiceComponent._database = true;
        else
          this._currentServiceComponent._database = false;
      }
      if (paramMap.containsKey("database-version"))
        this._currentServiceComponent._databaseVersion = Integer.parseInt(paramMap.get("database-version"));
      // Only enabled database providers with a class become database components. This check uses
      // attributes already read, so attribute order does not matter.
      if ((this._currentServiceComponent._enable) && (this._currentServiceComponent._database) && (this._currentServiceComponent._class != null) && (this._currentServiceComponent._class != ""))
        this._databasesList.add(new TDatabaseComponentClass(this._currentServiceComponent._class, this._currentServiceComponent._alias, this._currentServiceComponent._databaseVersion));
    }
    else if (paramString.equalsIgnoreCase("parameters"))
    {
      this._currentTag = 2;
      this.parametersName = null;
      // Each parameters element starts a fresh group map; a group without a name is dropped at its
      // end tag.
      this.parameters = new HashMap();
      if (paramMap.containsKey("name"))
      {
        this.paramName = "name";
        this.parametersName = paramMap.get("name");
      }
    }
    else if (paramString.equalsIgnoreCase("database-provider"))
    {
      String str1;
      if (paramMap.containsKey("class"))
      {
        this.paramName = "class";
        str1 = paramMap.get("class");
      }
      else
        str1 = null;
      if (paramMap.containsKey("alias"))
      {
        this.paramName = "alias";
        str3 = paramMap.get("alias");
      }
      int i;
      if (paramMap.containsKey("version"))
      {
        this.paramName = "version";
        i = Integer.parseInt(paramMap.get("version"));
      }
      else
        i = 0;
      // Standalone database-provider entries go to _databases, kept apart from the
      // service-declared ones in _databasesList. A missing version means 0.
      if ((str1 != null) && (str1 != ""))
        this._databases.add(new TDatabaseComponentClass(str1, str3, i));
    }
    else if ((paramString.equalsIgnoreCase("database")) && (paramMap.containsKey("name")))
    {
      this.paramName = "name";
      this._databaseName = paramMap.get("name");
    }
    // This is not an else branch: a parameter element is handled here after the checks above, and
    // only inside a service or a group. A parameter without a name attribute is ignored. The whole
    // attribute map is stored, so get reads its "value" key.
    if ((paramMap.size() > 0) && (paramString.equalsIgnoreCase("parameter")) && (this._currentTag == 1 || this._currentTag == 2))
    {
      this.name = paramMap.get("name");
      if (this.name != null)
      {
        if (this._currentTag == 1)
          this._currentServiceComponent._parameters._parameters.put(this.name, paramMap);
        else
          this.parameters.put(this.name, paramMap);
      }
    }
  }

  @Override
  public void dataElement(String paramString)
  {
  }

  public abstract void loadAndParse(Object paramObject, int paramInt);

  public List<TServiceComponentClass> getServiceComponents()
  {
    return this._services;
  }

  public List<TDatabaseComponentClass> getDatabaseComponents()
  {
    return this._databasesList;
  }

  public List<TDatabaseComponentClass> getDatabases()
  {
    return this._databases;
  }

  public String getDatabaseName()
  {
    return this._databaseName;
  }

  /**
   * Class, optional alias and version of one database provider; the version is 0 when the config
   * omits it.
   */
  public static class TDatabaseComponentClass
  {
    public String _alias;
    public String _class;
    public int _version;

    public TDatabaseComponentClass(String paramString1, String paramString2, int paramInt)
    {
      this._class = paramString1;
      this._alias = paramString2;
      this._version = paramInt;
    }
  }

  /**
   * One parsed service entry; _parameters starts empty, not null.
   */
  public static class TServiceComponentClass
  {
    public String _alias;
    public boolean _autoStart;
    public String _class;
    public boolean _database;
    public int _databaseVersion;
    public boolean _enable;
    public String _name;
    public TServiceParameters _parameters = new TServiceParameters();
  }

  /**
   * Single parameters map a name to its attribute map; grouped ones map a group name, then a
   * parameter name.
   */
  public static class TServiceParameters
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
}
