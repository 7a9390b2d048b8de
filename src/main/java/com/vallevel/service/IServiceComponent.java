/*
 * Lifecycle contract for a component run by ServiceFactory. onCreate receives the manager, its
 * parsed parameters and the shared objects; onStart, onBind and onNewCommand follow as requested,
 * and onDestroy ends it.
 */
package com.vallevel.service;

import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

public abstract interface IServiceComponent extends IDatabaseProviderComponent
{
  public abstract boolean backGroundRequired();

  public abstract String getApiLauncherClass();

  public abstract ShareObject getShareObject();

  public abstract boolean isStarted();

  public abstract Object onBind(Intent intent);

  public abstract void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters parameters, Map<String, ShareObject> shareObjects);

  public abstract void onDestroy();

  public abstract void onNewCommand(Intent intent);

  public abstract void onStart(Bundle extras);
}
