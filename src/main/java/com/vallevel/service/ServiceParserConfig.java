/*
 * Collects service and database settings from XML events delivered through startElement and
 * endElement, and subclasses implement loadAndParse. Each service element becomes a
 * TServiceComponentClass that is appended to _services when it closes. Parameter elements inside a
 * service go into the service's own map or, inside a named parameters group, into that group.
 * Database provider declarations are gathered into two lists, one from service attributes and one
 * from standalone elements. Parse state lives in fields between callbacks, so events must arrive
 * in document order.
 */
package com.vallevel.service;

import com.vallevel.tools.xml.IXmlEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
   * These are the values of _currentTag: outside any service, inside a service, and inside a
   * parameters group within a service.
   */
  protected static final int TAG_PARAMETERS = 2;
  protected static final int TAG_SERVICE = 1;
  protected static final int TAG_UNKNOWN = 0;
  public static final int TEXT = 5;
  public static final String TYPE = "type";
  public static final String VALUE = "value";
  public static final String VERSION = "version";
  /**
   * The service being built between its start and end tags; null outside one.
   */
  protected TServiceComponentClass _currentServiceComponent;
  protected int _currentTag;
  protected String _databaseName;
  /**
   * Filled from standalone database-provider elements, while _databasesList holds the enabled
   * services that declared themselves database providers.
   */
  protected ArrayList<TDatabaseComponentClass> _databases = new ArrayList();
  protected ArrayList<TDatabaseComponentClass> _databasesList = new ArrayList();
  protected ArrayList<TServiceComponentClass> _services = new ArrayList();
  String name = null;
  /**
   * The group under construction between the start and end of a parameters element, keyed by
   * parameter name; parametersName holds its group name.
   */
  Map<String, Map<String, String>> parameters = null;
  String parametersName = null;
  String paramName = null;
  Map<String, String> values = null;
  String value = null;

  @Override
  public void endElement(String localName)
  {
    // Closing a service appends it, so _services keeps document order, and resets the state to
    // outside any service.
    if (localName.equalsIgnoreCase("service"))
    {
      this._services.add(this._currentServiceComponent);
      this._currentTag = TAG_UNKNOWN;
      this._currentServiceComponent = null;
    }
    else if (localName.equalsIgnoreCase("parameters"))
    {
      this._currentTag = TAG_SERVICE;
      // A group is kept only with a non-empty name and at least one parameter; otherwise it is
      // dropped. A second group with the same name replaces the first.
      if ((this.parametersName != null) && (this.parametersName.length() > 0) && (this.parameters != null) && (this.parameters.size() > 0))
        this._currentServiceComponent._parameters._parametersList.put(this.parametersName, this.parameters);
      this.parametersName = null;
      this.parameters = null;
    }
  }

  @Override
  public void startElement(String localName, Map<String, String> attributes)
  {
    String alias = null;
    if (localName.equalsIgnoreCase("service"))
    {
      this._currentTag = TAG_SERVICE;
      this._currentServiceComponent = new TServiceComponentClass();
      // Both flags default to true, so a service without these attributes is enabled and
      // auto-started.
      this._currentServiceComponent._enable = true;
      this._currentServiceComponent._autoStart = true;
      if (attributes.containsKey("name"))
        this._currentServiceComponent._name = attributes.get("name");
      if (attributes.containsKey("class"))
        this._currentServiceComponent._class = attributes.get("class");
      if (attributes.containsKey("alias"))
        this._currentServiceComponent._alias = attributes.get("alias");
      if (attributes.containsKey("enable"))
      {
        this.value = attributes.get("enable");
        // Only the text false, in any case, disables; any other value, even an empty one, enables.
        // database-provider below works the other way: only true turns it on.
        if ((this.value != null) && ("false".equalsIgnoreCase(this.value)))
          this._currentServiceComponent._enable = false;
        else
          this._currentServiceComponent._enable = true;
      }
      if (attributes.containsKey("auto-start"))
      {
        this.value = attributes.get("auto-start");
        if ((this.value != null) && ("false".equalsIgnoreCase(this.value)))
          this._currentServiceComponent._autoStart = false;
        else
          this._currentServiceComponent._autoStart = true;
      }
      if (attributes.containsKey("database-provider"))
      {
        this.value = attributes.get("database-provider");
        if ((this.value != null) && ("true".equalsIgnoreCase(this.value)))
          this._currentServiceComponent._database = true;
        else
          this._currentServiceComponent._database = false;
      }
      if (attributes.containsKey("database-version"))
        this._currentServiceComponent._databaseVersion = Integer.parseInt(attributes.get("database-version"));
      // Registration happens at the start tag from attributes alone. It needs the service enabled,
      // flagged as a database provider and given a class.
      if ((this._currentServiceComponent._enable) && (this._currentServiceComponent._database) && (this._currentServiceComponent._class != null) && (this._currentServiceComponent._class != ""))
        this._databasesList.add(new TDatabaseComponentClass(this._currentServiceComponent._class, this._currentServiceComponent._alias, this._currentServiceComponent._databaseVersion));
    }
    else if (localName.equalsIgnoreCase("parameters"))
    {
      // A parameters element writes into the current service at its end tag, so it is expected
      // inside a service element.
      this._currentTag = TAG_PARAMETERS;
      this.parametersName = null;
      this.parameters = new HashMap();
      if (attributes.containsKey("name"))
      {
        this.paramName = "name";
        this.parametersName = attributes.get("name");
      }
    }
    else if (localName.equalsIgnoreCase("database-provider"))
    {
      String className;
      if (attributes.containsKey("class"))
      {
        this.paramName = "class";
        className = attributes.get("class");
      }
      else
        className = null;
      if (attributes.containsKey("alias"))
      {
        this.paramName = "alias";
        alias = attributes.get("alias");
      }
      int version;
      if (attributes.containsKey("version"))
      {
        this.paramName = "version";
        // The version defaults to 0 when absent, and entries without a class are skipped.
        version = Integer.parseInt(attributes.get("version"));
      }
      else
        version = 0;
      if ((className != null) && (className != ""))
        this._databases.add(new TDatabaseComponentClass(className, alias, version));
    }
    else if ((localName.equalsIgnoreCase("database")) && (attributes.containsKey("name")))
    {
      this.paramName = "name";
      // A later database element with a name overwrites the earlier one.
      this._databaseName = attributes.get("name");
    }
    // A parameter counts only when it has attributes and sits inside a service or group. It needs
    // a name and stores the element's whole attribute map under it; a repeated name replaces the
    // earlier entry.
    if ((attributes.size() > 0) && (localName.equalsIgnoreCase("parameter")) && (this._currentTag == TAG_SERVICE || this._currentTag == TAG_PARAMETERS))
    {
      this.name = attributes.get("name");
      if (this.name != null)
      {
        if (this._currentTag == TAG_SERVICE)
          this._currentServiceComponent._parameters._parameters.put(this.name, attributes);
        else
          this.parameters.put(this.name, attributes);
      }
    }
  }

  @Override
  public void dataElement(String data)
  {
  }

  public abstract void loadAndParse(Object config, int xmlRes);

  /**
   * Returns the live list, not a copy, so changes by callers show up in the parser's state.
   */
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

  public static class TDatabaseComponentClass
  {
    public String _alias;
    public String _class;
    public int _version;

    public TDatabaseComponentClass(String className, String alias, int version)
    {
      this._class = className;
      this._alias = alias;
      this._version = version;
    }
  }

  /**
   * The parsed form of one service element, as read by ServiceFactory.openServices.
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

  public static class TServiceParameters
  {
    /**
     * Service-level parameters: each name maps to the element's full attribute map, whose value
     * entry is what get returns.
     */
    public Map<String, Map<String, String>> _parameters = new HashMap();
    /**
     * Named groups: group name, then parameter name, then attribute map.
     */
    public Map<String, Map<String, Map<String, String>>> _parametersList = new HashMap();

    /**
     * Returns the value attribute of the named parameter, or null when the parameter or its value
     * is absent.
     */
    public String get(String name)
    {
      Map attributes = (Map)this._parameters.get(name);
      if (attributes == null)
        return null;
      return (String)attributes.get("value");
    }

    public Map<String, String> getParameters(String name)
    {
      return (Map)this._parameters.get(name);
    }

    public Map<String, Map<String, String>> getParametersList(String groupName)
    {
      return (Map)this._parametersList.get(groupName);
    }

    public Map<String, String> getParameters(String groupName, String name)
    {
      Map group = (Map)this._parametersList.get(groupName);
      if (group == null)
        return null;
      return (Map)group.get(name);
    }

    public int getInt(String name, int defaultValue)
    {
      String value = get(name);
      try
      {
        // Integer.valueOf also throws NumberFormatException for null, so a missing parameter lands
        // in the catch too. For example, a value of 42 gives 42, and 4x gives the default.
        defaultValue = Integer.valueOf(value).intValue();
      }
      catch (NumberFormatException localNumberFormatException)
      {
        // missing or malformed value: keep the default
      }
      return defaultValue;
    }

    public long getLong(String name, long defaultValue)
    {
      String value = get(name);
      try
      {
        // Same rules as getInt but over the long range; a value beyond that range, such as
        // 9223372036854775808, falls back to the default.
        defaultValue = Long.valueOf(value).longValue();
      }
      catch (NumberFormatException localNumberFormatException)
      {
        // missing or malformed value: keep the default
      }
      return defaultValue;
    }

    public boolean getBoolean(String name, boolean defaultValue)
    {
      String value = get(name);
      // A present value becomes true only for the text true in any case, so yes or 1 give false
      // even when the default is true.
      if (value != null)
        defaultValue = Boolean.valueOf(value).booleanValue();
      return defaultValue;
    }

    /**
     * Creates the parameter if it is missing; otherwise it replaces only the value entry and keeps
     * the other attributes.
     */
    public void setValue(String name, String value)
    {
      Map attributes = (Map)this._parameters.get(name);
      if (attributes == null)
        attributes = new HashMap();
      attributes.put("value", value);
      this._parameters.put(name, attributes);
    }
  }
}
