package com.vallevel.api.remoteaccess;

import java.util.Map;

/**
 * The interface that must implement a class which wants to be a RemoteAccessObserver. 
 * 
 */
public interface RemoteAccessObserver
{
    /**
     * State of RemoteAccess has changed and that's must be notified to the registered observers.
     * 
     * @param a_State The RemoteAccessState of the remoteAccess that you receive.
     * @param a_Data The data associated to the remote access state.
     */
    void onStateChanged( RemoteAccessState a_State, Map<RemoteAccessStateKey, Object> a_Data );
}
