/*
 * Adapts the generic observer list to RemoteAccessObserver, delivering each state change through
 * onStateChanged with the state as key plus its metadata map.
 */
package com.vallevel.api.remotecontacts.impl;

import android.util.Log;

import com.vallevel.api.impl.AbstractObserverList;
import com.vallevel.api.remoteaccess.RemoteAccessObserver;
import com.vallevel.api.remoteaccess.RemoteAccessState;
import com.vallevel.app.CoreConfig;

import java.util.Map;

public class RemoteAccessObserverList extends AbstractObserverList
{

  private static final boolean debug = DefaultRemoteAccess.debug;

  @Override
  public final void notifyObserver(Object observer, Object key, Map<? extends Object, Object> metadata)
  {
    // Observers of any other type are logged and skipped. The key is cast to RemoteAccessState,
    // which is what notifyState passes.
    if ((observer instanceof RemoteAccessObserver))
    {
      ((RemoteAccessObserver)observer).onStateChanged((RemoteAccessState)key, (Map) metadata);
    }
    else
    {
      Log.e(CoreConfig.logTag, "RemoteAccessObserverList - notify - The observer is not of the good class." );
    }
  }


}
