/*
 * Creates, tracks and drives the service components listed in a configuration resource.
 * openServices must run first: it asks the manager to load the component list and creates each
 * enabled class by reflection. It calls onCreate and, for auto-start entries, onStart, then stores
 * each component by name. The other methods look components up by that name to start, bind, send
 * commands, collect launcher classes or ask about background needs, and destroyComponents ends
 * them all. Components created earlier publish share objects that later ones receive in onCreate.
 */
package com.vallevel.service;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServiceFactory
{
  /**
   * Gates the extra verbose logging; the value is read once, when the class loads.
   */
  private static boolean verbose = DeviceService.LOCAL_DEBUG;
  /**
   * Keyed by the configured service name. It is a HashMap, so iteration order is not defined, and
   * neither is which component wins in bindComponent's unnamed search.
   */
  private Map<String, IServiceComponent> components;
  private final IServiceManager serviceManager;

  public ServiceFactory(IServiceManager serviceManager)
  {
    this.serviceManager = serviceManager;
    this.components = new HashMap();
  }

  /**
   * Calls onDestroy on every tracked component and catches any Throwable per component, so one
   * failure does not stop the rest. It then empties the map, so later lookups find nothing.
   */
  public final void destroyComponents()
  {
    if (this.components != null)
    {
      Iterator iterator = this.components.values().iterator();
      while (iterator.hasNext())
      {
        try
        {
          IServiceComponent component = (IServiceComponent)iterator.next();
          component.onDestroy();
        }
        catch (Throwable throwable)
        {
          Log.e(CoreConfig.logTag, "ServiceFactory - close Throwable : ", throwable);
        }
      }
      this.components.clear();
    }
  }

  /**
   * Gathers the non-empty launcher class names of all components. Empty or null names are skipped,
   * and with no components the list is empty.
   */
  public final List<String> getApiLauncherClasses()
  {
    if (verbose)
      Log.d(CoreConfig.logTag, "ServiceFactory - getListApiLauncherClass: ");
    ArrayList launcherClasses = new ArrayList();
    if (this.components != null)
    {
      Iterator iterator = this.components.values().iterator();
      while (iterator.hasNext())
      {
        IServiceComponent component = (IServiceComponent)iterator.next();
        String launcherClass = component.getApiLauncherClass();
        if (!TextUtils.isEmpty(launcherClass))
        {
          launcherClasses.add(launcherClass);
          if (verbose)
            Log.v(CoreConfig.logTag, "ServiceFactory - getListApiLauncherClass with launcher class " + launcherClass);
        }
      }
    }
    return launcherClasses;
  }

  /**
   * Returns true only when the named component exists and does not yet report itself started.
   * Starting is delegated to the manager's startComponent, so a repeat call returns false once the
   * component reports started.
   */
  public final boolean startComponent(Intent intent, String serviceName)
  {
    boolean started;
    if (verbose)
      Log.v(CoreConfig.logTag, "ServiceFactory - start component serviceName " + serviceName);
    if (serviceName == null)
      started = false;
    else
    {
      IServiceComponent component = this.components.get(serviceName);
      if (component == null)
      {
        Log.e(CoreConfig.logTag, "ServiceFactory - start component serviceName not found " + serviceName);
        started = false;
      }
      else if (!component.isStarted())
      {
        if (CoreConfig.DEBUG)
          Log.v(CoreConfig.logTag, "ServiceFactory - start component " + component.getClass().getName());
        this.serviceManager.startComponent(intent, component);
        started = true;
      }
      else
        started = false;
    }
    return started;
  }

  /**
   * serviceFactoryResId is the config resource id and must be positive; accountResId is shared to
   * every component under the key "resid". Returns false only when no config or no entry was
   * loaded; failures of single components are logged and skipped.
   */
  public final boolean openServices(int serviceFactoryResId, int accountResId)
  {
    boolean loaded = false;
    if (serviceFactoryResId <= 0)
      Log.e(CoreConfig.logTag, "ServiceFactory - open, no servicefactory.xml");
    else
    {
      List serviceComponents = this.serviceManager.loadConfig(serviceFactoryResId);
      // One map serves the whole pass. Each component's onCreate sees the account entry plus the
      // share objects published by components created before it, so configuration order matters.
      HashMap shareObjects = new HashMap();
      shareObjects.put("resid", new ShareObject("xmlaccount", accountResId));
      if ((serviceComponents == null) || (serviceComponents.size() <= 0))
      {
        Log.e(CoreConfig.logTag, "ServiceFactory - open, no service");
      }
      else
      {
        for (int i = 0; i < serviceComponents.size(); i++)
        {
          ServiceParserConfig.TServiceComponentClass serviceComponent = (ServiceParserConfig.TServiceComponentClass)serviceComponents.get(i);
          if (verbose)
            Log.v(CoreConfig.logTag, "ServiceFactory - newComponent - onCreate, name = " + serviceComponent._name + ", enable = " + serviceComponent._enable + ", class = " + serviceComponent._class + ", autostart = " + serviceComponent._autoStart + ", parameters = " + serviceComponent._parameters);
          // Disabled entries are neither created nor tracked, so later lookups by their name fail.
          if (!serviceComponent._enable)
          {
            if (CoreConfig.DEBUG)
              Log.v(CoreConfig.logTag, "ServiceFactory - component disable, name = " + serviceComponent._name);
          }
          else
          {
            try
            {
              // Null means reflection failed. A class that is not an IServiceComponent instead
              // throws ClassCastException, which the catch below handles.
              IServiceComponent component = createComponent(serviceComponent._class);
              if (component == null)
              {
                Log.e(CoreConfig.logTag, "ServiceFactory - newComponent - impossible to create component be sure that a default constructor exist in " + serviceComponent._name);
              }
              else
              {
                component.onCreate(this.serviceManager, serviceComponent._parameters, shareObjects);
                // Auto-start runs onStart with no extras before the share object is read, so a
                // component can publish something built during start.
                if (serviceComponent._autoStart)
                  component.onStart(null);
                ShareObject shareObject = component.getShareObject();
                // A share object is published only when its name and object are both set; a later
                // one with the same name replaces the earlier entry.
                if ((shareObject != null) && (shareObject.getName() != null) && (shareObject.getShareObject() != null))
                  shareObjects.put(shareObject.getName(), shareObject);
                // A repeated service name replaces the earlier component in the map, and
                // destroyComponents then no longer reaches the earlier one.
                this.components.put(serviceComponent._name, component);
              }
            }
            catch (Exception exception)
            {
              Log.e(CoreConfig.logTag, "ServiceFactory - newComponent - Exception " + exception.getMessage());
            }
          }
        }
        // True even if every component failed, as long as the config listed at least one entry.
        loaded = true;
      }
    }
    return loaded;
  }

  /**
   * Instantiates the class through its no-argument constructor. A missing class, an inaccessible
   * or absent constructor, or an abstract class yields null after logging.
   */
  private static IServiceComponent createComponent(String className)
  {
    try
    {
      return (IServiceComponent)Class.forName(className).newInstance();
    }
    catch (IllegalAccessException exception)
    {
      Log.e(CoreConfig.logTag, "ServiceFactory - IllegalAccessException : " + exception.toString());
      return null;
    }
    catch (InstantiationException exception)
    {
      Log.e(CoreConfig.logTag, "ServiceFactory - InstantiationException : " + exception.toString());
      return null;
    }
    catch (ClassNotFoundException exception)
    {
      Log.e(CoreConfig.logTag, "ServiceFactory - ClassNotFoundException : " + exception.toString());
    }
    return null;
  }

  /**
   * The intent must carry a non-empty "com.vallevel.service.command" extra; otherwise the command
   * is logged and dropped. Exceptions from the component are caught here.
   */
  public final void dispatchNewCommand(String serviceName, Intent intent)
  {
    try
    {
      if (this.components != null)
      {
        IServiceComponent component = this.components.get(serviceName);
        if (component != null)
        {
          if (intent != null)
          {
            if (!TextUtils.isEmpty(intent.getStringExtra("com.vallevel.service.command")))
              component.onNewCommand(intent);
            else
              Log.e(CoreConfig.logTag, "ServiceFactory - onNewCommand serviceName a_Intent COMMAND empty for a_ServiceName " + serviceName);
          }
          else
            Log.e(CoreConfig.logTag, "ServiceFactory - onNewCommand serviceName a_Intent empty for a_ServiceName " + serviceName);
        }
        else
          Log.w(CoreConfig.logTag, "ServiceFactory - onNewCommand serviceName not found " + serviceName);
      }
    }
    catch (Exception exception)
    {
      Log.e(CoreConfig.logTag, "ServiceFactory - onNewCommand - Exception " + exception.getMessage());
    }
  }

  public final Object bindComponent(Intent intent, String serviceName)
  {
    Object binder;
    if (this.components != null)
    {
      if (verbose)
        Log.v(CoreConfig.logTag, "ServiceFactory - onBind component serviceName " + serviceName);
      if (serviceName == null)
      {
        // no name given: bind with the first component that accepts the intent
        Iterator iterator = this.components.values().iterator();
        IServiceComponent component;
        // Returns null when no component accepts the intent; a component whose onBind returns null
        // is passed over.
        do
        {
          if (!iterator.hasNext())
            return null;
          component = (IServiceComponent)iterator.next();
          binder = component.onBind(intent);
        }
        while (binder == null);
        if (verbose)
          Log.v(CoreConfig.logTag, "ServiceFactory - onBind with component " + component.getClass().getName());
        return binder;
      }
      // A named component that is not started is first handed to the manager's onStartComponent,
      // not startComponent, and then bound. The unnamed search above binds without starting
      // anything.
      IServiceComponent component = this.components.get(serviceName);
      if (component == null)
      {
        Log.e(CoreConfig.logTag, "ServiceFactory - onBind component serviceName not found " + serviceName);
        binder = null;
      }
      else
      {
        if (!component.isStarted())
        {
          if (CoreConfig.DEBUG)
            Log.v(CoreConfig.logTag, "ServiceFactory - start component " + component.getClass().getName());
          this.serviceManager.onStartComponent(intent, component);
        }
        binder = component.onBind(intent);
      }
    }
    else
      binder = null;
    return binder;
  }

  /**
   * Returns true as soon as any component asks for background running, and false when none does or
   * there are no components.
   */
  public final boolean isBackgroundRequired()
  {
    boolean required = false;
    if (this.components != null)
    {
      Iterator iterator = this.components.values().iterator();
      while (iterator.hasNext())
      {
        IServiceComponent component = (IServiceComponent)iterator.next();
        required = component.backGroundRequired();
        if (required)
        {
          StringBuilder message = new StringBuilder().append("backGroundRequired: background required by component ");
          message.append(component.getClass().getName());
          break;
        }
        if ((!required) || (!verbose))
          continue;
        Log.i(CoreConfig.logTag, new StringBuilder("ServiceFactory - ").append("").toString());
      }
    }
    return required;
  }
}
