package com.vallevel.service;

import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Host of the components; ServiceFactory uses it to load the config by resource id and to start
 * components.
 */
public abstract interface IServiceManager
{
  public abstract Context getContext();

  public abstract List<ServiceParserConfig.TServiceComponentClass> loadConfig(int paramInt);

  public abstract void onEndActionComponent(IServiceComponent paramIServiceComponent);

  public abstract void onStartComponent(Intent paramIntent, IServiceComponent paramIServiceComponent);

  public abstract void startComponent(Intent paramIntent, IServiceComponent paramIServiceComponent);
}
