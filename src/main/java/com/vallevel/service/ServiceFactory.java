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

/**
 * Creates, starts, binds and destroys the components listed in the service config, keyed by their
 * configured name.
 */
public class ServiceFactory
{
  private static boolean verbose = DeviceService.LOCAL_DEBUG;
  private Map<String, IServiceComponent> components;
  private final IServiceManager serviceManager;

  public ServiceFactory(IServiceManager serviceManager)
  {
    this.serviceManager = serviceManager;
    this.components = new HashMap();
  }

  /**
   * Each failure is logged, so one bad component does not keep the rest from being destroyed; the
   * map is then emptied.
   */
  public final void destroyComponents()
  {
    if (this.components != null)
    {
      Iterator localIterator = this.components.values().iterator();
      while (localIterator.hasNext())
      {
        try
        {
          IServiceComponent localIServiceComponent = (IServiceComponent)localIterator.next();
          localIServiceComponent.onDestroy();
        }
        catch (Throwable localThrowable)
        {
          Log.e(CoreConfig.logTag, "ServiceFactory - close Throwable : ", localThrowable);
        }
      }
      this.components.clear();
    }
  }

  /**
   * Only non-empty launcher class names are collected; their order follows the HashMap and is
   * unspecified.
   */
  public final List<String> getApiLauncherClasses()
  {
    if (verbose)
      Log.d(CoreConfig.logTag, "ServiceFactory - getListApiLauncherClass: ");
    ArrayList localArrayList = new ArrayList();
    if (this.components != null)
    {
      Iterator localIterator = this.components.values().iterator();
      while (localIterator.hasNext())
      {
        IServiceComponent localIServiceComponent = (IServiceComponent)localIterator.next();
        String str = localIServiceComponent.getApiLauncherClass();
        if (!TextUtils.isEmpty(str))
        {
          localArrayList.add(str);
          if (verbose)
            Log.v(CoreConfig.logTag, "ServiceFactory - getListApiLauncherClass with launcher class " + str);
        }
      }
    }
    return localArrayList;
  }

  /**
   * Returns true only when a known component that is not yet started is handed to the service
   * manager; null or unknown names and started components give false.
   */
  public final boolean startComponent(Intent intent, String serviceName)
  {
    boolean bool;
    if (verbose)
      Log.v(CoreConfig.logTag, "ServiceFactory - start component serviceName " + serviceName);
    if (serviceName == null)
      bool = false;
    else
    {
      IServiceComponent localIServiceComponent = this.components.get(serviceName);
      if (localIServiceComponent == null)
      {
        Log.e(CoreConfig.logTag, "ServiceFactory - start component serviceName not found " + serviceName);
        bool = false;
      }
      else if (!localIServiceComponent.isStarted())
      {
        if (CoreConfig.DEBUG)
          Log.v(CoreConfig.logTag, "ServiceFactory - start component " + localIServiceComponent.getClass().getName());
        this.serviceManager.startComponent(intent, localIServiceComponent);
        bool = true;
      }
      else
        bool = false;
    }
    return bool;
  }

  /**
   * serviceFactoryResId is the config resource id and must be positive; accountResId is shared to
   * every component under the key "resid". Returns false only when no config or no entry was
   * loaded; failures of single components are logged and skipped.
   */
  public final boolean openServices(int serviceFactoryResId, int accountResId)
  {
    boolean bool = false;
    if (serviceFactoryResId <= 0)
      Log.e(CoreConfig.logTag, "ServiceFactory - open, no servicefactory.xml");
    else
    {
      List localList = this.serviceManager.loadConfig(serviceFactoryResId);
      HashMap localHashMap = new HashMap();
      // This map is passed to each onCreate and grows as components are created, so a component
      // sees only share objects from components earlier in the list.
      localHashMap.put("resid", new ShareObject("xmlaccount", accountResId));
      if ((localList == null) || (localList.size() <= 0))
      {
        Log.e(CoreConfig.logTag, "ServiceFactory - open, no service");
      }
      else
      {
        for (int i = 0; i < localList.size(); i++)
        {
          ServiceParserConfig.TServiceComponentClass localTServiceComponentClass = (ServiceParserConfig.TServiceComponentClass)localList.get(i);
          if (verbose)
            Log.v(CoreConfig.logTag, "ServiceFactory - newComponent - onCreate, name = " + localTServiceComponentClass._name + ", enable = " + localTServiceComponentClass._enable + ", class = " + localTServiceComponentClass._class + ", autostart = " + localTServiceComponentClass._autoStart + ", parameters = " + localTServiceComponentClass._parameters);
          if (!localTServiceComponentClass._enable)
          {
            if (CoreConfig.DEBUG)
              Log.v(CoreConfig.logTag, "ServiceFactory - component disable, name = " + localTServiceComponentClass._name);
          }
          else
          {
            try
            {
              IServiceComponent localIServiceComponent = createComponent(localTServiceComponentClass._class);
              if (localIServiceComponent == null)
              {
                Log.e(CoreConfig.logTag, "ServiceFactory - newComponent - impossible to create component be sure that a default constructor exist in " + localTServiceComponentClass._name);
              }
              else
              {
                localIServiceComponent.onCreate(this.serviceManager, localTServiceComponentClass._parameters, localHashMap);
                // Auto-start runs right after onCreate with a null bundle, before the component is
                // stored in the map.
                if (localTServiceComponentClass._autoStart)
                  localIServiceComponent.onStart(null);
                ShareObject localShareObject = localIServiceComponent.getShareObject();
                // A share object with a null name or payload is not published; a later one with
                // the same name replaces the earlier one.
                if ((localShareObject != null) && (localShareObject.getName() != null) && (localShareObject.getShareObject() != null))
                  localHashMap.put(localShareObject.getName(), localShareObject);
                // A duplicate name replaces the earlier component in the map without destroying
                // it.
                this.components.put(localTServiceComponentClass._name, localIServiceComponent);
              }
            }
            catch (Exception localException)
            {
              // An exception from creation, onCreate or onStart drops only this component; the
              // loop goes on.
              Log.e(CoreConfig.logTag, "ServiceFactory - newComponent - Exception " + localException.getMessage());
            }
          }
        }
        bool = true;
      }
    }
    return bool;
  }

  /**
   * Needs a public no-argument constructor; returns null when the class is missing or cannot be
   * instantiated. A class that is not an IServiceComponent throws ClassCastException to the
   * caller.
   */
  private static IServiceComponent createComponent(String className)
  {
    try
    {
      return (IServiceComponent)Class.forName(className).newInstance();
    }
    catch (IllegalAccessException localIllegalAccessException)
    {
      Log.e(CoreConfig.logTag, "ServiceFactory - IllegalAccessException : " + localIllegalAccessException.toString());
      return null;
    }
    catch (InstantiationException localInstantiationException)
    {
      Log.e(CoreConfig.logTag, "ServiceFactory - InstantiationException : " + localInstantiationException.toString());
      return null;
    }
    catch (ClassNotFoundException localClassNotFoundException)
    {
      Log.e(CoreConfig.logTag, "ServiceFactory - ClassNotFoundException : " + localClassNotFoundException.toString());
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
        IServiceComponent localIServiceComponent = this.components.get(serviceName);
        if (localIServiceComponent != null)
        {
          if (intent != null)
          {
            if (!TextUtils.isEmpty(intent.getStringExtra("com.vallevel.service.command")))
              localIServiceComponent.onNewCommand(intent);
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
    catch (Exception localException)
    {
      Log.e(CoreConfig.logTag, "ServiceFactory - onNewCommand - Exception " + localException.getMessage());
    }
  }

  /**
   * With a null name, returns the first non-null onBind result in map order. With a name, the
   * component is started first if needed and then bound. Returns null when nothing matches.
   */
  public final Object bindComponent(Intent intent, String serviceName)
  {
    Object localObject;
    if (this.components != null)
    {
      if (verbose)
        Log.v(CoreConfig.logTag, "ServiceFactory - onBind component serviceName " + serviceName);
      if (serviceName == null)
      {
        // no name given: bind with the first component that accepts the intent
        Iterator localIterator = this.components.values().iterator();
        IServiceComponent localIServiceComponent2;
        do
        {
          if (!localIterator.hasNext())
            return null;
          localIServiceComponent2 = (IServiceComponent)localIterator.next();
          localObject = localIServiceComponent2.onBind(intent);
        }
        while (localObject == null);
        if (verbose)
          Log.v(CoreConfig.logTag, "ServiceFactory - onBind with component " + localIServiceComponent2.getClass().getName());
        return localObject;
      }
      IServiceComponent localIServiceComponent1 = this.components.get(serviceName);
      if (localIServiceComponent1 == null)
      {
        Log.e(CoreConfig.logTag, "ServiceFactory - onBind component serviceName not found " + serviceName);
        localObject = null;
      }
      else
      {
        if (!localIServiceComponent1.isStarted())
        {
          if (CoreConfig.DEBUG)
            Log.v(CoreConfig.logTag, "ServiceFactory - start component " + localIServiceComponent1.getClass().getName());
          // Here starting goes through the manager's onStartComponent, not startComponent as in
          // the method above.
          this.serviceManager.onStartComponent(intent, localIServiceComponent1);
        }
        localObject = localIServiceComponent1.onBind(intent);
      }
    }
    else
      localObject = null;
    return localObject;
  }

  /**
   * True as soon as one component asks for background work; false when there are no components.
   */
  public final boolean isBackgroundRequired()
  {
    boolean bool = false;
    if (this.components != null)
    {
      Iterator localIterator = this.components.values().iterator();
      while (localIterator.hasNext())
      {
        IServiceComponent localIServiceComponent = (IServiceComponent)localIterator.next();
        bool = localIServiceComponent.backGroundRequired();
        if (bool)
        {
          StringBuilder localStringBuilder2 = new StringBuilder().append("backGroundRequired: background required by component ");
          localStringBuilder2.append(localIServiceComponent.getClass().getName());
          break;
        }
        if ((!bool) || (!verbose))
          continue;
        Log.i(CoreConfig.logTag, new StringBuilder("ServiceFactory - ").append("").toString());
      }
    }
    return bool;
  }
}
