package com.vallevel.service;

import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

/**
 * Component created by reflection from the service config; ServiceFactory calls onCreate first,
 * then onStart when auto-start is set.
 */
public abstract interface IServiceComponent extends IDatabaseProviderComponent
{
  public abstract boolean backGroundRequired();

  public abstract String getApiLauncherClass();

  public abstract ShareObject getShareObject();

  public abstract boolean isStarted();

  public abstract Object onBind(Intent paramIntent);

  public abstract void onCreate(IServiceManager paramIServiceManager, ServiceParserConfig.TServiceParameters paramTServiceParameters, Map<String, ShareObject> paramMap);

  public abstract void onDestroy();

  public abstract void onNewCommand(Intent paramIntent);

  public abstract void onStart(Bundle paramBundle);
}
