/*
 * Host side for components: it supplies the Android context, turns an XML resource id into
 * component descriptions, and starts components or hears of their start and end.
 */
package com.vallevel.service;

import android.content.Context;
import android.content.Intent;

import java.util.List;

public abstract interface IServiceManager
{
  public abstract Context getContext();

  public abstract List<ServiceParserConfig.TServiceComponentClass> loadConfig(int xmlRes);

  public abstract void onEndActionComponent(IServiceComponent component);

  public abstract void onStartComponent(Intent intent, IServiceComponent component);

  public abstract void startComponent(Intent intent, IServiceComponent component);
}
